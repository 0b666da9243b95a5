/*
 * Opens the image gallery through showImages and inspects the dialog it shows. A local server
 * answers /missing with 404 and every other path with a 4 by 4 PNG. Helpers walk the latest
 * dialog's view tree to find titles, pagers, progress bars and buttons by content description, so
 * every check reads the live views. Download is expected to insert a JPEG row into MediaStore
 * images and show a success toast; Share starts a chooser wrapping an ACTION_SEND intent.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.aldiaus.myaldi.android.R
import com.fendator.capacitor.MainActivity
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.call
import testing.waitFor
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class FendatorImageGalleryTest {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // A Dispatcher answers any number of requests, unlike queued responses, so every page
            // the pager loads gets an image.
            override fun dispatch(request: RecordedRequest) = if (request.path == "/missing") MockResponse().setResponseCode(404)
            else MockResponse().setBody(Buffer().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it.outputStream()) })
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun stop() = server.shutdown()

    private fun show(vararg titles: String, startIndex: Int = 0) = activity.bridge.call("FendatorImageGallery", "showImages",
        JSObject().put("startIndex", startIndex).put("items", JSArray(titles.map { JSObject().put("url", server.url("/$it")).put("title", it) })))

    /** The views of the open gallery of the given type, none before it opens. */
    private fun <T : View> views(type: Class<T>, view: View? = ShadowDialog.getLatestDialog()?.window?.decorView): List<T> =
        listOfNotNull(view?.takeIf(type::isInstance)?.let(type::cast)) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(type, g.getChildAt(it)) } } ?: emptyList())

    private fun title() = views(TextView::class.java).firstOrNull { it.id == R.id.image_overlay_tv_image_title }?.text?.toString()

    /**
     * single fails if no view, or more than one, carries the label, so each button's description
     * must be unique in the dialog.
     */
    private fun press(label: Int) = views(View::class.java).single { it.contentDescription == activity.getString(label) }.performClick()

    @Test
    fun opensAtStartIndexAndTitleFollowsPage() {
        assertTrue(show("first", "second", startIndex = 1).success)
        // The title is polled because it follows the pager page; startIndex 1 selects the second
        // item.
        assertTrue(waitFor { title() == "second" })
        val pager = views(ViewPager::class.java).single()
        assertEquals(1, pager.currentItem)
        pager.currentItem = 0
        assertTrue(waitFor { title() == "first" })
    }

    @Test
    fun downloadSavesToGalleryAndShareStartsShareIntent() {
        show("a")
        // Download is pressed only once progress bars exist and none is shown, which the test
        // takes as the image having loaded.
        assertTrue(waitFor { views(ProgressBar::class.java).run { isNotEmpty() && none { it.isShown } } })
        press(R.string.DownloadButtonTitle)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.ImageDownloadSuccess) })
        // Exactly one insert is expected, and its row must say image/jpeg even though the server
        // sent PNG bytes.
        val insert = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // DATE_TAKEN is in milliseconds.
        assertTrue(System.currentTimeMillis() - insert.contentValues.getAsLong(MediaStore.Images.Media.DATE_TAKEN) in 0..60_000)

        press(R.string.ShareButtonTitle)
        assertTrue(waitFor { shadowOf(activity).peekNextStartedActivity() != null })
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }

    @Test
    fun failedImageShowsErrorLabel() {
        show("missing")
        // A 404 must show the error text and leave the PhotoView hidden.
        assertTrue(waitFor { views(TextView::class.java).any { it.text == "Failed to load image." && it.isShown } })
        assertFalse(views(com.github.chrisbanes.photoview.PhotoView::class.java).single().isShown)
    }

    @Test
    fun callWithoutImagesIsRejected() {
        // An empty items array is rejected before any dialog is created.
        assertFalse(activity.bridge.call("FendatorImageGallery", "showImages", JSObject().put("items", JSArray())).success)
        assertEquals(null, ShadowDialog.getLatestDialog())
    }
}
