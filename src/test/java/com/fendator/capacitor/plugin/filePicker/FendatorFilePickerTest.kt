package com.fendator.capacitor.plugin.filePicker

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import androidx.core.content.FileProvider
import com.fendator.capacitor.MainActivity
import com.getcapacitor.JSObject
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.Answer
import testing.send
import testing.waitFor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FendatorFilePickerTest {
    private val app = RuntimeEnvironment.getApplication()
        .also { shadowOf(it.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true) }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    init { // FileProvider keeps the roots of an earlier test's data dir in a static cache
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun pick(vararg options: Pair<String, Any>) =
        activity.bridge.send("FendatorFilePicker", "pickFiles", JSObject().apply { options.forEach { (k, v) -> put(k, v) } })

    private fun content(name: String, text: String) = Uri.parse("content://picked.docs/$name").also {
        shadowOf(activity.contentResolver).registerInputStream(it, text.byteInputStream())
    }

    private fun startedForResult(): Intent {
        assertTrue(waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null })
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun answer(call: testing.RecordingHandler): Answer {
        assertTrue(waitFor { call.answers.isNotEmpty() })
        return call.answers.single()
    }

    private fun files(answer: Answer): List<JSONObject> = answer.data.getJSONArray("files").let { a -> (0 until a.length()).map(a::getJSONObject) }

    @Test
    fun documentTypeOpensDocumentPickerAndResolvesCopies() {
        val call = pick("requestedFileType" to "application/pdf")
        val intent = startedForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
        assertArrayEquals(arrayOf("application/pdf"), intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(content("report.pdf", "%PDF")))

        val file = files(answer(call)).single()
        assertEquals("report.pdf", file.getString("name"))
        assertEquals("application/pdf", file.getString("mimeType"))
        assertEquals("%PDF", File(file.getString("path")).readText())
        assertTrue(file.getString("webPath").startsWith(activity.bridge.localUrl))
    }

    @Test
    fun mediaPickResolvesOneItemOrUpToTheLimit() {
        val one = pick("requestedFileType" to "image", "source" to "photos", "limit" to 1)
        val single = startedForResult()
        assertEquals(MediaStore.ACTION_PICK_IMAGES, single.action)
        shadowOf(activity).receiveResult(single, Activity.RESULT_OK, Intent().setData(content("a.png", "a")))
        assertEquals(listOf("a.png"), files(answer(one)).map { it.getString("name") })

        val many = pick("requestedFileType" to "video", "source" to "photos", "limit" to 3)
        val multiple = startedForResult()
        assertEquals(3, multiple.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        val clip = ClipData.newRawUri(null, content("b.mp4", "b")).apply { addItem(ClipData.Item(content("c.mp4", "c"))) }
        shadowOf(activity).receiveResult(multiple, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf("b.mp4", "c.mp4"), files(answer(many)).map { it.getString("name") })
    }

    @Test
    fun cancelledPromptResolvesEmptyList() {
        val call = pick("requestedFileType" to "image", "promptLabelHeader" to "Add")
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        ShadowDialog.getLatestDialog().cancel()
        val answer = answer(call)
        assertTrue(answer.success)
        assertEquals(0, files(answer).size)
    }

    @Test
    fun grantedCameraCaptureResolvesCapturedFile() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val call = pick("requestedFileType" to "image", "source" to "camera")
        val intent = startedForResult()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        @Suppress("DEPRECATION")
        val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val capture = File(File(activity.cacheDir, "picked"), output.lastPathSegment!!).apply { writeText("jpeg") }
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)

        val file = files(answer(call)).single()
        assertEquals(capture.absolutePath, file.getString("path"))
        assertEquals("image/jpeg", file.getString("mimeType"))
    }

    @Test
    fun deniedCameraRejects() {
        val call = pick("requestedFileType" to "video", "source" to "camera")
        assertTrue(waitFor { shadowOf(activity).lastRequestedPermission != null })
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(answer(call).success)
    }
}
