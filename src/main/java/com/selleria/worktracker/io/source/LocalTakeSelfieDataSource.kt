package com.selleria.worktracker.io.source

import com.selleria.worktracker.feature.introduction.model.UploadState
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The selfie being taken: which requirement and compliance it is for, the text shown with it and
 * its upload state. One instance for the app.
 */
class LocalTakeSelfieDataSource {
    var requirementId: Long? = null
    var complianceId: Long? = null
    val contentFlow = MutableStateFlow<String?>(null)
    val uploadStateFlow = MutableStateFlow(UploadState.IDLE)

    var uploadState: UploadState
        get() = uploadStateFlow.value
        set(value) {
            uploadStateFlow.value = value
        }

    fun setUp(requirementId: Long?, complianceId: Long?, content: String?) {
        this.requirementId = requirementId
        this.complianceId = complianceId
        contentFlow.value = content
    }
}
