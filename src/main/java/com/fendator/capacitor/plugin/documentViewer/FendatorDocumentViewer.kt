/*
 * Exposes a `launch` call to the web layer that reads a url and two optional flags and hands them
 * to a lazily built `DocumentViewer` presenter. The presenter's callback resolves the call on
 * success or rejects it with the error message. The presenter's cache is cleared when the plugin
 * is destroyed.
 */
package com.fendator.capacitor.plugin.documentViewer

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorDocumentViewer")
class FendatorDocumentViewer : Plugin() {

    /**
     * Built on first access, so `bridge` is read only when `launch` or `handleOnDestroy` first
     * needs it; destroy creates it even if `launch` never ran.
     */
    private val presenter by lazy {
        DocumentViewer.create(bridge)
    }

    override fun handleOnDestroy() {
        presenter.clearCache()

        super.handleOnDestroy()
    }

    @PluginMethod
    fun launch(call: PluginCall) {
        val url = call.getString(KEY_URL)
        if (url == null) {
            call.reject(ERROR_MISSING_KEY_URL)
            return
        }
        // Absent flags default to false; the first is passed as `animate`, the second as
        // `tracked`.
        val useInAppViewer = call.getBoolean(KEY_USE_IN_APP_VIEWER) ?: false
        val isDownloadEnabled = call.getBoolean(KEY_DOWNLOAD_ENABLED) ?: false

        presenter.openUrlWithCallback(
            url = url,
            animate = useInAppViewer,
            tracked = isDownloadEnabled
        ) { result ->
            when (result) {
                is DocumentViewer.Result.Success -> {
                    call.resolve()
                }
                is DocumentViewer.Result.Error -> {
                    // The shared `currentUrl` is reset to empty before rejecting, as
                    // `PdfViewContainer` does on release.
                    DocumentViewer.currentUrl = ""
                    call.reject(result.message)
                }
            }
        }
    }

    companion object {
        const val ERROR_MISSING_KEY_URL = "Must provide a url to open"

        const val KEY_URL = "url"
        const val KEY_USE_IN_APP_VIEWER = "useInAppPdfViewer"
        const val KEY_DOWNLOAD_ENABLED = "pdfDownloadEnabled"
    }
}
