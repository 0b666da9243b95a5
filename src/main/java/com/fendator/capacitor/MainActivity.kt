/*
 * Hosts the Capacitor web view and connects the Android activity lifecycle to the app's plugins.
 * onCreate registers the plugins before the bridge is built and turns on edge-to-edge drawing.
 * onStart attaches the web clients once, allows third-party cookies, installs the insets listener
 * and passes the current intent to the deep link plugin. Each insets pass stores the bar sizes in
 * FendatorSystem's shared fields, sizes the mini player and the web view margin, and starts a
 * pixel sample that picks light or dark bar icons. Intents go to the Parse and Tabs plugins
 * depending on whether the launch state reports them ready.
 */
package com.fendator.capacitor

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.PixelCopy
import android.view.ViewGroup
import android.webkit.CookieManager

import androidx.activity.enableEdgeToEdge
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope

import appearance.BarAppearance
import appearance.BitmapLuminance

import com.getcapacitor.BridgeWebChromeClient

import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.memory.MemoryCache

import com.aldiaus.myaldi.android.R
import com.getcapacitor.BridgeActivity
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.analytics.FendatorAnalytics
import com.fendator.capacitor.plugin.chirper.FendatorChirper
import com.fendator.capacitor.plugin.deepLink.FendatorDeepLink
import com.fendator.capacitor.plugin.documentViewer.FendatorDocumentViewer
import com.fendator.capacitor.plugin.filePicker.FendatorFilePicker
import com.fendator.capacitor.plugin.imageGallery.FendatorImageGallery
import com.fendator.capacitor.plugin.valritorMsal.FendatorValritorMsal
import com.fendator.capacitor.plugin.kvStore.FendatorKVStore
import com.fendator.capacitor.plugin.mail.FendatorMail
import com.fendator.capacitor.plugin.parse.FendatorParse
import com.fendator.capacitor.plugin.passcode.FendatorPasscode
import com.fendator.capacitor.plugin.podcast.FendatorPodcast
import com.fendator.capacitor.plugin.podcast.view.MiniPlayerView
import com.fendator.capacitor.plugin.system.FendatorSystem
import com.fendator.capacitor.plugin.system.findFendatorSystemPlugin
import com.fendator.capacitor.plugin.tabs.FendatorTabs

import app.deeplink.getDeepLinkPlugin

import coil.decode.GifDecoder
import coil.decode.SvgDecoder

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import launchstate.LaunchStateProvider

import parse.getParsePlugin

import tabs.getTabsPlugin

import units.dpToPx

import com.getcapacitor.BridgeWebViewClient

import androidx.core.view.children

import kotlin.math.roundToInt

class MainActivity : BridgeActivity() {

    /**
     * Read only in onResume and onNewIntent to decide which plugin gets an intent, so it is first
     * built once the activity is running.
     */
    private val launchState by lazy {
        LaunchStateProvider.get(this)
    }
    
    /**
     * Lazy because the window and decor view belong to the activity only after it is attached; the
     * first read happens in applyAppearance.
     */
    private val insetsController by lazy {
        WindowCompat.getInsetsController(window, window.decorView)
    }

    /**
     * Set by attachWebClients and never cleared, so each activity instance attaches its clients at
     * most once.
     */
    private var webClientsAttached = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Setting the orientation before super.onCreate applies it from the first layout.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Plugins
        registerPlugin(FendatorAnalytics::class.java)
        registerPlugin(FendatorChirper::class.java)
        registerPlugin(FendatorDeepLink::class.java)
        registerPlugin(FendatorDocumentViewer::class.java)
        registerPlugin(FendatorFilePicker::class.java)
        registerPlugin(FendatorImageGallery::class.java)
        registerPlugin(FendatorValritorMsal::class.java)
        registerPlugin(FendatorKVStore::class.java)
        registerPlugin(FendatorMail::class.java)
        registerPlugin(FendatorParse::class.java)
        registerPlugin(FendatorPasscode::class.java)
        registerPlugin(FendatorPodcast::class.java)
        registerPlugin(FendatorSystem::class.java)
        registerPlugin(FendatorTabs::class.java)

        // The bridge is built inside super.onCreate, so a plugin only takes part if it was
        // registered before this call.
        super.onCreate(savedInstanceState)
        // The content now draws behind the system bars, and the insets listener decides which
        // insets become padding.
        enableEdgeToEdge()
        // The screenshot setting that setScreenshotsEnabled stored holds from the start.
        FendatorSystem.applyScreenshotPreference(this)
    }

    override fun onStart() {
        super.onStart()

        // This must run before the cookie and insets setup, which use bridge.webView.
        attachWebClients()

        // Enable third-party cookies in WebView
        CookieManager.getInstance().setAcceptThirdPartyCookies(bridge.webView, true)

        // Installed on every start, so each call replaces the listener on the same root view.
        installInsetsListener()

        // Fendator deep link
        bridge.getDeepLinkPlugin()?.handleOnNewIntent(intent)
    }

    override fun onResume() {
        Log.v("MainActivity", "onResume")

        // A new ImageLoader is built on every resume and replaces the global Coil loader.
        initImageLoader()

        super.onResume()

        // Until Parse is ready, the launch intent is handed over on every resume. After that, new
        // intents arrive through onNewIntent.
        if (!launchState.isParseReady()) {
            bridge.getParsePlugin()?.handleNewIntent(intent)
        }

        if (!launchState.isTabsReady()) {
            bridge.getTabsPlugin()?.setPendingIntent(intent)
        }
    }

    override fun onPause() {
        Log.v("MainActivity", "onPause")

        // Cookies held in memory are written to storage before the activity can be stopped or
        // killed.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (launchState.isParseReady()) {
            bridge.getParsePlugin()?.handleNewIntent(intent)
        }

        // Unlike Parse, Tabs gets every new intent whether or not it is ready.
        bridge.getTabsPlugin()?.setPendingIntent(intent)

        // This makes later reads of intent, such as in onResume, see the newest one.
        setIntent(intent)
    }

    private fun installInsetsListener() {
        val contentView = findViewById<ViewGroup>(android.R.id.content)
        // This expects the content view's first child to be a ViewGroup. The !! and the cast throw
        // otherwise.
        val rootView = contentView!!.getChildAt(0) as ViewGroup

        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, windowInsets ->

            val systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
            // Example: densityDpi 420 / 160 gives 2.625, so a 63 px status bar becomes 24 dp.
            val screenDensity = resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()
            val topInsetsDp = (systemBarInsets.top / screenDensity).roundToInt()
            val bottomInsetsDp = (systemBarInsets.bottom / screenDensity).roundToInt()

            FendatorSystem.screenDensity = screenDensity
            FendatorSystem.topInsetDp = topInsetsDp
            FendatorSystem.topInsetPx = systemBarInsets.top
            FendatorSystem.bottomInsetDp = bottomInsetsDp
            FendatorSystem.bottomInsetPx = systemBarInsets.bottom

            // The first MiniPlayerView among the root's direct children, or null if the player is
            // not shown.
            val miniPlayerView = rootView.children.filterIsInstance<MiniPlayerView>().firstOrNull()

            // The mini player covers the bottom inset, so the web content gets none
            findFendatorSystemPlugin(bridge)?.notifyWindowInsetsChanged(
                topInsetsDp,
                if (miniPlayerView != null) 0 else bottomInsetsDp,
            )

            miniPlayerView?.let {
                // Example: at density 2.625, 65 dp is about 171 px. With a 63 px bottom bar the
                // player is about 234 px tall, and the web view's bottom margin matches, so no
                // content sits under the player.
                val miniPlayerHeight = dpToPx(this, 65f) + systemBarInsets.bottom
                it.layoutParams?.apply {
                    height = miniPlayerHeight
                }
                (bridge.webView.layoutParams as? CoordinatorLayout.LayoutParams)?.apply {
                    bottomMargin = miniPlayerHeight
                }
            }

            // Sampling suspends until PixelCopy calls back, so it runs in a coroutine. A new
            // sample starts on every insets pass.
            lifecycleScope.launch { applyAppearance() }

            // The top stays at 0 so web content runs under the status bar, and the page learns the
            // top inset from notifyWindowInsetsChanged instead. The bottom padding follows only
            // the keyboard.
            view.updatePadding(
                left = systemBarInsets.left,
                top = 0,
                right = systemBarInsets.right,
                bottom = imeInsets.bottom,
            )

            // Consuming the insets stops them from reaching child views, so the web view does not
            // apply them a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    suspend fun applyAppearance() {
        // The result's isBottomLight sets the navigation bar icons and isTopLight sets the status
        // bar icons.
        val appearance = sampleWebViewPixels()

        insetsController.isAppearanceLightNavigationBars = appearance.isBottomLight
        insetsController.isAppearanceLightStatusBars = appearance.isTopLight
    }

    // Samples a pixel row just below the status bar and the bottom row of the web view
    private suspend fun sampleWebViewPixels(): BarAppearance {
        return try {
            val webView = bridge.webView
            // A view that has not been laid out has nothing to copy, so the default appearance is
            // used.
            if (webView.width <= 0 || webView.height <= 0) {
                return BarAppearance.default()
            }

            // The row halfway down the status bar height, where web content lies under the status
            // bar icons. Before the first insets pass topInsetPx is 0, so row 0 is sampled.
            val safeOffset = FendatorSystem.topInsetPx / 2
            // The last pixel row inside the web view.
            val bottomRow = webView.bottom - 1

            val isTopLight = copyPixels(webView.left, safeOffset, webView.right, safeOffset + 1)
            val isBottomLight = copyPixels(webView.left, bottomRow, webView.right, bottomRow + 1)
            BarAppearance(isTopLight, isBottomLight)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the general catch below does not swallow a cancelled
            // coroutine.
            throw e
        } catch (e: Exception) {
            // Any other failure while sampling falls back to the default appearance.
            BarAppearance.default()
        }
    }

    /**
     * Copies a one-row window region and reports whether BitmapLuminance judges it light.
     */
    private suspend fun copyPixels(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        suspendCancellableCoroutine { continuation ->
            val width = right - left
            val height = bottom - top
            // An empty or inverted rectangle resumes with false and requests no copy.
            if (width > 0 && height > 0) {
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

                // The bitmap is recycled before resuming, and nothing reads it after that. The
                // empty lambda is the cancellation handler.
                fun deliverCapture(success: Boolean) {
                    bitmap.recycle()
                    continuation.resume(success) { _, _, _ -> }
                }

                // The callback is posted to the main looper, so the bitmap is checked and the
                // coroutine resumed on the main thread.
                PixelCopy.request(window, Rect(left, top, right, bottom), bitmap, { copyResult: Int ->
                    if (copyResult != PixelCopy.SUCCESS) {
                        deliverCapture(false)
                        return@request
                    }

                    // The bitmap is checked before deliverCapture recycles it.
                    deliverCapture(BitmapLuminance.isLight(bitmap))
                }, Handler(Looper.getMainLooper()))
            } else {
                continuation.resume(false) { _, _, _ -> }
            }
        }

    private fun initImageLoader() {
        val components = ComponentRegistry.Builder()
        // These decoders add SVG and GIF support next to Coil's built-in decoders.
        components.add(SvgDecoder.Factory())
        components.add(GifDecoder.Factory())
        val builder = ImageLoader.Builder(this)
            .components(components.build())
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.2).build() }
        // The app's shared httpClient makes image requests go through the same HTTP client as the
        // rest of App.
        Coil.setImageLoader(
            builder
                .okHttpClient((application as App).httpClient)
                .crossfade(true)
                .build()
        )
    }

    // Set up web clients
    private fun attachWebClients() {
        // onStart runs on every return to the foreground, so this guard keeps the clients from
        // being replaced with new instances each time.
        if (webClientsAttached) return

        // The Capacitor bridge's own Chrome client handles the web page's browser UI callbacks.
        bridge.webView.webChromeClient = BridgeWebChromeClient(bridge)
        // The client is set through the bridge rather than on the web view directly, so the bridge
        // keeps its own reference to it.
        bridge.setWebViewClient(BridgeWebViewClient(bridge))

        webClientsAttached = true
    }
}
