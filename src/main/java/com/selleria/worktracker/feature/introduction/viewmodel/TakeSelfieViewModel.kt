/*
 * Backs a selfie screen: it mirrors the stored content text and upload state from the local data
 * source into LiveData, and turns the captured bitmap into a PNG file that it uploads as a
 * compliance attachment. setUp must give the data source its requirement and compliance ids before
 * savePhoto runs, because the upload reads them with !!. Upload progress is written to the data
 * source, not to the LiveData, and the init collectors post it back. After handling a result,
 * callers use consumeUploadState to return it to IDLE.
 */
package com.selleria.worktracker.feature.introduction.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selleria.worktracker.domain.model.Result
import com.selleria.worktracker.fcm.analytics.AnalyticsEvents
import com.selleria.worktracker.feature.introduction.model.UploadState
import com.selleria.worktracker.io.source.LocalTakeSelfieDataSource
import com.selleria.worktracker.io.usecase.SendComplianceAttachmentUseCase
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.launch
import timber.log.Timber

class TakeSelfieViewModel(
    private val sendComplianceAttachmentUseCase: SendComplianceAttachmentUseCase,
    private val localTakeSelfieDataSource: LocalTakeSelfieDataSource
) : ViewModel() {

    val content = MutableLiveData<String>()
    /**
     * Set by the camera side; while it is null the screen counts as still scanning and savePhoto
     * does nothing.
     */
    val bitmap = MutableLiveData<Bitmap>()
    val uploadState = MutableLiveData(UploadState.IDLE)

    /**
     * Both collectors run for the ViewModel's lifetime, so content and uploadState always follow
     * the data source's flows.
     */
    init {
        viewModelScope.launch {
            localTakeSelfieDataSource.contentFlow.collect { storedContent ->
                content.postValue(storedContent)
            }
        }
        viewModelScope.launch {
            localTakeSelfieDataSource.uploadStateFlow.collect { storedUploadState ->
                uploadState.postValue(storedUploadState)
            }
        }
    }

    fun setUp(requirementId: Long?, complianceId: Long?, content: String?) {
        localTakeSelfieDataSource.setUp(requirementId, complianceId, content)
    }

    fun isScanning(): Boolean { return bitmap.value == null }

    private fun sendPhoto(file: File) {
        viewModelScope.launch {
            changeUploadState(UploadState.IN_PROGRESS)
            // Any exception, including a null id hitting !!, logs the error, sets FAILED and ends
            // the coroutine before a result is read.
            val result = try {
                sendComplianceAttachmentUseCase.invoke(
                    SendComplianceAttachmentUseCase.Params(
                        uri = Uri.fromFile(file),
                        requirementId = localTakeSelfieDataSource.requirementId!!,
                        complianceId = localTakeSelfieDataSource.complianceId!!
                    )
                )
            } catch (exception: Exception) {
                AnalyticsEvents.logEvent("SelfieError")
                AnalyticsEvents.logException(exception)
                changeUploadState(UploadState.FAILED)
                return@launch
            }

            // Only Result.Success gives SUCCESS; the size check before it only logs and never
            // changes the state.
            val newState = when(result) {
                is Result.Success -> {
                    compareUploadedImageSize(result, file)
                    UploadState.SUCCESS
                }
                else -> UploadState.FAILED
            }
            changeUploadState(newState)
        }
    }

    private fun compareUploadedImageSize(
        result: Result.Success<Long>,
        file: File
    ) {
        // data is the size the upload reported; null skips the check. For example, 2048 reported
        // against a 2050-byte file logs a warning and a SelfieDataSizeError event, yet the state
        // stays SUCCESS.
        result.data?.let {
            val fileSize = file.length()
            if (it != fileSize) {
                Timber.tag("SendComplianceAttachmentUseCase")
                    .w(
                        "The uploaded photo size is: %s, The compressed photo size is: %s",
                        it,
                        fileSize
                    )
                val params = Bundle()
                params.putLong("uploadedSize", it)
                params.putLong("fileSize", fileSize)
                AnalyticsEvents.logEvent(
                    "SelfieDataSizeError",
                    params
                )
            }
        }
    }

    fun savePhoto(context: Context) {
        val bitmap = bitmap.value ?: return
        val directoryPath = context.filesDir.absolutePath + SELFIE_PATH

        // The millisecond timestamp gives each call a new SELFIE_<millis>.png name.
        val filePath = "$directoryPath/SELFIE_${System.currentTimeMillis()}.png"
        File(directoryPath).mkdirs()
        val file = File(filePath)
        file.createNewFile()
        try {
            val out = FileOutputStream(file.absolutePath)
            // The stream is closed before the photo is uploaded
            val compressSuccess = out.use {
                // PNG is lossless, so Android ignores the quality value of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            // This runs only after the stream is closed, so the file length the upload and the
            // size checks read is final. A failed compression is logged and nothing is uploaded.
            if (compressSuccess) {
                sendPhoto(file)
                AnalyticsEvents.logEvent("SelfieAdded")
            } else logInfo(file, bitmap)
        } catch (e: IOException) {
            AnalyticsEvents.logEvent("SelfieError")
            AnalyticsEvents.logException(e)
        }
    }

    private fun logInfo(
        file: File,
        bitmap: Bitmap
    ) {
        val fileSize = file.length()
        val bitmapSize = bitmap.byteCount
        // For example, a 1,000,000-byte file from a 4,000,000-byte bitmap gives a ratio of 0.25.
        val compressionRatio = fileSize.toDouble() / bitmapSize
        Timber.tag("TakeSelfieViewModel")
            .d(
                "bitmap size is: %s, file size is: %s, compression ration is: %s",
                bitmapSize,
                fileSize,
                compressionRatio
            )
        val params = Bundle()
        params.putInt("bitmap_size_bytes", bitmapSize)
        params.putLong("file_size_bytes", fileSize)
        params.putDouble("compression_ratio", compressionRatio)
        AnalyticsEvents.logEvent("SelfieCompressError", params)
    }

    fun consumeUploadState() {
        changeUploadState(UploadState.IDLE)
    }

    /**
     * The write goes through the data source. The uploadState LiveData changes only after
     * uploadStateFlow emits to the init collector.
     */
    private fun changeUploadState(state: UploadState) {
        viewModelScope.launch {
            localTakeSelfieDataSource.uploadState = state
        }
    }

    companion object {
        /**
         * Appended to filesDir, so selfies are written to the app's private storage.
         */
        private const val SELFIE_PATH = "/photo"
    }
}
