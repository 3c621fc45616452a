/*
 * Tests TakeSelfieViewModel's save-and-upload flow. The viewModel helper signs in and records
 * every uploadState value in order. It then calls setUp with a requirement id, a compliance id and
 * a prompt text. A photo is saved to filesDir/photo, and the stub server keeps the upload under a
 * "compliance/requirement" key.
 */
package com.selleria.worktracker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.selleria.worktracker.feature.introduction.model.UploadState
import com.selleria.worktracker.feature.introduction.viewmodel.TakeSelfieViewModel
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.get
import org.robolectric.RuntimeEnvironment

class TakeSelfieViewModelTest : AppTest() {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * orEmpty covers the case where listFiles returns null because the folder does not exist yet.
     */
    private val photos get() = File(context.filesDir, "photo").listFiles().orEmpty().toList()

    private fun viewModel(requirementId: Long?, complianceId: Long?): Pair<TakeSelfieViewModel, List<UploadState>> {
        signIn()
        val viewModel = get<TakeSelfieViewModel>()
        val states = mutableListOf<UploadState>()
        // observeForever records the value already held at registration, which is why the expected
        // list starts with IDLE.
        viewModel.uploadState.observeForever { states += it }
        viewModel.setUp(requirementId, complianceId, "Look at the camera")
        return viewModel to states
    }

    /** Captures a bitmap, saves it and waits for the upload to end in the given state. */
    private fun captureAndSave(viewModel: TakeSelfieViewModel, states: List<UploadState>, end: UploadState) {
        // Any small non-empty bitmap will do: 8x8 pixels filled with red.
        viewModel.bitmap.value = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        viewModel.savePhoto(context)
        waitFor { states.last() == end }
    }

    @Test
    fun savedPhotoIsUploadedAndTheStateIsConsumed() {
        val (viewModel, states) = viewModel(7, 3)
        captureAndSave(viewModel, states, UploadState.SUCCESS)

        // The upload passes through IN_PROGRESS exactly once before SUCCESS.
        assertEquals(listOf(UploadState.IDLE, UploadState.IN_PROGRESS, UploadState.SUCCESS), states)
        assertEquals("Look at the camera", viewModel.content.value)
        val photo = photos.single()
        assertTrue(photo.name.endsWith(".png"))
        // The key "3/7" joins the compliance id 3 and the requirement id 7 passed to viewModel(7,
        // 3).
        val stored = stubState()["attachments"].asJsonObject["3/7"].asJsonObject
        assertEquals(photo.name, stored["name"].asString)
        // The uploaded bytes, decoded from Base64, must match the saved PNG byte for byte.
        assertArrayEquals(photo.readBytes(), Base64.decode(stored["bytes"].asString, Base64.DEFAULT))

        viewModel.consumeUploadState()
        waitFor { states.last() == UploadState.IDLE }
    }

    @Test
    fun unknownRequirementFails() {
        // The stub accepts requirement 7 but not 8, so the same flow ends in FAILED.
        val (viewModel, states) = viewModel(8, 3)
        captureAndSave(viewModel, states, UploadState.FAILED)
    }

    @Test
    fun missingIdsFailAndNoBitmapSavesNothing() {
        val (viewModel, states) = viewModel(null, null)
        // Without a bitmap, savePhoto writes no file.
        viewModel.savePhoto(context)
        assertTrue(photos.isEmpty())
        // With a bitmap but null ids, the upload still ends in FAILED.
        captureAndSave(viewModel, states, UploadState.FAILED)
    }
}
