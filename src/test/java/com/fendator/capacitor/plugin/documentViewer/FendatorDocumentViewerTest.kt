/*
 * Exercises document opening against a local MockWebServer, both through the DocumentViewer
 * plugin's launch call and through a hand-built DocumentViewer. PDFs are expected to show a dialog
 * holding an ImageOverlayView, whose Download and Share buttons write to MediaStore Downloads and
 * start a chooser. Office files with no handling app show an alert and reject. Plain-http urls get
 * past the resolver only when first kept in the offline store, so most tests call keptOffline
 * before launching. Queued MockResponses are consumed one per request in order, so the number
 * enqueued matches the fetches each test expects.
 */
package com.fendator.capacitor.plugin.documentViewer

import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import com.getcapacitor.JSObject
import files.DefaultFileCreator
import intents.DefaultViewIntentLauncher
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import offline.DefaultOfflineResourceManager
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import plugins.findAnalyticsPlugin
import testing.call
import testing.waitFor
import urlhandling.UrlHandlingResult

@RunWith(RobolectricTestRunner::class)
class FendatorDocumentViewerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = activity.bridge
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    /**
     * A minimal PDF body; the Download check compares the saved bytes against this exact string.
     */
    private val pdf = "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n%%EOF"

    @After fun tearDown() = server.shutdown()

    /** Serves the document and keeps it in the offline store, which lets a plain-http url through the resolver. */
    private fun keptOffline(path: String, body: String): String {
        server.enqueue(MockResponse().setBody(body))
        val url = server.url(path).toString()
        // keep consumes the response queued just above and must report true, otherwise the url
        // would not count as available offline.
        assertTrue(runBlocking { DefaultOfflineResourceManager.get(bridge).keep(url, false, true) })
        return url
    }

    private fun launch(options: JSObject) = bridge.call("FendatorDocumentViewer", "launch", options)

    /**
     * Depth-first search that returns this view or the first matching descendant, or null when
     * nothing in the tree matches.
     */
    private fun View.find(match: (View) -> Boolean): View? = if (match(this)) this else
        (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(match) } }

    private fun shownOverlay(): View {
        // Idling the main looper runs the posted work, so the dialog is already showing when it is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return dialog.window!!.decorView.find { it is ImageOverlayView }!!
    }

    @Test fun pdfShowsTheViewerWhoseOverlaySavesAndShares() {
        val url = keptOffline("/docs/manual.pdf", pdf)
        val answer = launch(JSObject().put("url", url).put("useInAppPdfViewer", true).put("pdfDownloadEnabled", true))
        assertTrue(answer.success)
        val overlay = shownOverlay()

        val saved = ByteArrayOutputStream()
        // Registering a stream for Downloads item 1 captures whatever is written to that row, so
        // saved ends up holding the file's bytes after the click.
        shadowOf(activity.contentResolver).registerOutputStream(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), saved)
        overlay.find { it.contentDescription == "Download" }!!.performClick()
        assertEquals(pdf, saved.toString())
        assertEquals("The file was saved to Downloads.", ShadowToast.getTextOfLatestToast())

        overlay.find { it.contentDescription == "Share" }!!.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }

    @Test fun downloadedPdfOpensInTheViewer() {
        server.enqueue(MockResponse().setBody(pdf))
        server.enqueue(MockResponse().setResponseCode(404))
        // Built by hand so the resolver can be a lambda that always answers Handled.Pdf; this lets
        // a plain-http server url through, which launch would reject.
        val viewer = DocumentViewer(activity, DefaultFileCreator(), OkHttpClient(), DefaultOfflineResourceManager.get(bridge),
            { _, _ -> UrlHandlingResult.Handled.Pdf }, DefaultViewIntentLauncher(activity), findAnalyticsPlugin(bridge).presenter)
        val results = mutableListOf<DocumentViewer.Result>()
        // The first request takes the PDF body; the second open below takes the queued 404, which
        // must come back as Result.Error with the generic message.
        viewer.openUrlWithCallback(server.url("/a.pdf").toString(), animate = true, tracked = true) { results += it }
        assertTrue(waitFor { results.isNotEmpty() })
        assertEquals(DocumentViewer.Result.Success, results[0])
        shownOverlay()

        viewer.openUrlWithCallback(server.url("/missing.pdf").toString(), animate = true, tracked = true) { results += it }
        assertTrue(waitFor { results.size == 2 })
        assertEquals(DocumentViewer.Result.Error("Unexpected error"), results[1])
    }

    @Test fun officeFileWithNoAppShowsTheAlertAndRejects() {
        // The docx is kept offline from the first response; a second PK body is queued so that a
        // later request for the same url still gets content.
        val url = keptOffline("/docs/report.docx", "PK")
        server.enqueue(MockResponse().setBody("PK"))
        val answer = launch(JSObject().put("url", url))
        assertFalse(answer.success)
        assertEquals("Unexpected error", answer.error.getString("message"))
        // The call fails with the generic message while an alert titled No app found is left
        // showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals("No app found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test fun missingAndPlainHttpUrlsAreRejected() {
        assertEquals("Must provide a url to open", launch(JSObject()).error.getString("message"))
        // A server url that was never kept offline stays plain http and is refused with the
        // https-only message.
        val http = launch(JSObject().put("url", server.url("/a.pdf").toString()))
        assertFalse(http.success)
        assertEquals("Only https urls can be opened", http.error.getString("message"))
    }
}
