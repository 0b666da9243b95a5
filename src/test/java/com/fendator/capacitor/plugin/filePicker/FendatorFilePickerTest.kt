/*
 * Runs pickFiles against a Robolectric MainActivity and stands in for the system picker by
 * answering the intent the plugin starts through receiveResult. Each test sends the call, captures
 * the picker intent, replies with content uris registered on the shadow resolver, and then waits
 * for the single answer. That answer's files carry a name, a mimeType, a copied path and a webPath
 * under the bridge's local url. Camera tests set the outcome by granting the CAMERA permission or
 * leaving it ungranted. Prompt tests start no picker and drive a dialog instead.
 */
package com.fendator.capacitor.plugin.filePicker

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import com.fendator.capacitor.MainActivity
import com.getcapacitor.JSObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.Answer
import testing.send
import testing.waitFor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FendatorFilePickerTest {
    /**
     * Properties initialise in order, so the camera feature is declared on the package manager
     * before the activity below is built.
     */
    private val app = RuntimeEnvironment.getApplication()
        .also { shadowOf(it.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true) }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Calls pickFiles and gives the picker's intent (if one starts) and a wait for the call's answer. */
    private fun pick(vararg options: Pair<String, Any>, picker: Boolean = true): Pair<Intent?, () -> Answer> {
        // send returns a handle at once; its answers list fills in when the plugin resolves or
        // rejects the call.
        val call = activity.bridge.send("FendatorFilePicker", "pickFiles", JSObject().apply { options.forEach { (k, v) -> put(k, v) } })
        // With picker false no intent is expected, so the wait is skipped and null is returned;
        // otherwise nextStartedActivityForResult consumes the intent so it is not seen again.
        val intent = if (picker && waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null })
            shadowOf(activity).nextStartedActivityForResult.intent else null
        // The returned lambda waits for an answer and uses single, so it fails if the call was
        // answered more than once.
        return intent to { assertTrue(waitFor { call.answers.isNotEmpty() }); call.answers.single() }
    }

    /**
     * Each name gets its own uri and its own stream reading "data of" plus the name, so files that
     * share a final name still read different bytes.
     */
    private fun content(name: String) = Uri.parse("content://picked.docs/$name").also {
        shadowOf(activity.contentResolver).registerInputStream(it, "data of $name".byteInputStream())
    }

    private fun Answer.files() = data.getJSONArray("files").let { a -> (0 until a.length()).map(a::getJSONObject) }

    @Test
    fun documentTypeOpensDocumentPickerAndResolvesCopies() {
        val (intent, answer) = pick("requestedFileType" to "application/pdf")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent!!.action)
        assertArrayEquals(arrayOf("application/pdf"), intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // A single selection comes back as the data uri of the result intent.
        shadowOf(activity).receiveResult(intent, RESULT_OK, Intent().setData(content("report.pdf")))

        val file = answer().files().single()
        assertEquals("report.pdf", file.getString("name"))
        assertEquals("application/pdf", file.getString("mimeType"))
        assertEquals("data of report.pdf", File(file.getString("path")).readText())
        assertTrue(file.getString("webPath").startsWith(activity.bridge.localUrl))
    }

    @Test
    fun sameNamedDocumentsKeepTheirNameAndTheirOwnBytes() {
        val (intent, answer) = pick("requestedFileType" to "application/pdf")
        // Multiple selection arrives as ClipData; both items end in Scan.pdf, so the cached copies
        // must not overwrite each other.
        val clip = ClipData.newRawUri(null, content("a/Scan.pdf")).apply { addItem(ClipData.Item(content("b/Scan.pdf"))) }
        shadowOf(activity).receiveResult(intent!!, RESULT_OK, Intent().apply { clipData = clip })

        val files = answer().files()
        assertEquals(listOf("Scan.pdf", "Scan.pdf"), files.map { it.getString("name") })
        assertEquals(listOf("data of a/Scan.pdf", "data of b/Scan.pdf"), files.map { File(it.getString("path")).readText() })
    }

    @Test
    fun mediaPickResolvesOneItemOrUpToTheLimit() {
        val (single, one) = pick("requestedFileType" to "image", "source" to "photos", "limit" to 1)
        // A limit of 1 still uses the photo picker, answered with one uri through setData.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, single!!.action)
        shadowOf(activity).receiveResult(single, RESULT_OK, Intent().setData(content("a.png")))
        assertEquals("a.png", one().files().single().getString("name"))

        val (multiple, many) = pick("requestedFileType" to "video", "source" to "photos", "limit" to 3)
        // The limit of 3 is passed on as the picker's maximum; the two chosen items must come back
        // in clip order.
        assertEquals(3, multiple!!.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        val clip = ClipData.newRawUri(null, content("b.mp4")).apply { addItem(ClipData.Item(content("c.mp4"))) }
        shadowOf(activity).receiveResult(multiple, RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf("b.mp4", "c.mp4"), many().files().map { it.getString("name") })
    }

    @Test
    fun cancelledPromptResolvesEmptyList() {
        // An image type with no source shows a prompt instead of a picker; cancelling it must
        // resolve with an empty files list rather than reject.
        val answer = pick("requestedFileType" to "image", picker = false).second
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        ShadowDialog.getLatestDialog().cancel()
        assertEquals(emptyList<Any>(), answer().files())
    }

    @Test
    fun grantedCameraCaptureResolvesCapturedFile() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val (intent, answer) = pick("requestedFileType" to "image", "source" to "camera")
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent!!.action)
        val output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The capture target is the cache's picked folder under the name taken from EXTRA_OUTPUT.
        // Writing that file and returning null result data shows the answer's path comes from the
        // file the plugin chose.
        val capture = File(File(activity.cacheDir, "picked"), output.lastPathSegment!!).apply { writeText("jpeg") }
        shadowOf(activity).receiveResult(intent, RESULT_OK, null)
        assertEquals(capture.path, answer().files().single().getString("path"))
    }

    @Test
    fun deniedCameraRejects() {
        val answer = pick("requestedFileType" to "video", "source" to "camera", picker = false).second
        // Without the CAMERA permission the plugin asks for it first; the test answers that
        // request as denied through onRequestPermissionsResult.
        assertTrue(waitFor { shadowOf(activity).lastRequestedPermission != null })
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(answer().success)
    }
}
