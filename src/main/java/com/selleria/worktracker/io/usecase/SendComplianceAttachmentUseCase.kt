/*
 * Uploads a file picked by content URI as an attachment to one compliance requirement, and reports
 * the outcome as a Result. createSingle builds the part from the URI with ContentResolver helpers
 * in ApiUtils, and invoke runs the whole call on the IO dispatcher.
 */
package com.selleria.worktracker.io.usecase

import android.content.Context
import android.net.Uri
import com.selleria.worktracker.domain.model.Result
import com.selleria.worktracker.io.interactor.NetworkInteractor
import com.selleria.worktracker.io.retrofit.Api
import com.selleria.worktracker.io.retrofit.ApiUtils.getFileName
import com.selleria.worktracker.io.retrofit.ApiUtils.toRequestBody
import com.selleria.worktracker.io.retrofit.data.AttachmentResponse
import io.reactivex.Single
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import retrofit2.Response

/**
 * Uploads the file at uri to a compliance requirement; success carries the size the server received.
 */
class SendComplianceAttachmentUseCase(
    private val api: Api,
    private val context: Context
) : NetworkInteractor<AttachmentResponse, SendComplianceAttachmentUseCase.Params>() {

    data class Params(val uri: Uri, val requirementId: Long, val complianceId: Long)

    override fun createSingle(params: Params): Single<Response<AttachmentResponse>> {
        val resolver = context.contentResolver
        /**
         * The part is sent under the form name file, with the name that getFileName reports for
         * the URI.
         */
        val file = MultipartBody.Part.createFormData(
            "file", params.uri.getFileName(resolver), params.uri.toRequestBody(resolver)
        )
        /**
         * The compliance id comes before the requirement id, matching the path, while Params lists
         * them the other way round.
         */
        return api.sendComplianceAttachment(params.complianceId, params.requirementId, file)
    }

    suspend operator fun invoke(params: Params): Result<Long> = withContext(Dispatchers.IO) {
        val result = single(params).blockingGet()
        // A success with no body or no size gives Success(null); a failure carries the server's
        // error message, which may be null.
        if (result.isSuccessful) Result.Success(result.data?.size) else Result.Error(result.error?.errorMessage)
    }
}
