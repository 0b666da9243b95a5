/*
 * Builds and runs a full-screen dialog that hosts a second WebView over the app's main WebView.
 * The dialog has a themed toolbar with a close button, a title and an optional right button, plus
 * a thin load-progress bar. openModal stores the plugin call and close pattern, then showModal
 * builds the views on the main thread, loads the URL and resolves the call with its callback id as
 * tabId. The WebView clients call the public handlers (page start and finish, errors, progress,
 * downloads, file chooser, HTTP auth), which become plugin events on that same call. Every close
 * path ends in dismissModal, which cancels the dialog, fires CLOSED with the URL and a
 * userCancelled flag once cancelled, and removes this manager from the plugin's modal view map.
 */
package com.fendator.capacitor.plugin.tabs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.filetype.FileType;
import app.filetype.FileTypeResolver;

import com.aldiaus.myaldi.android.R;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.PluginCall;
import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.fendator.capacitor.plugin.documentViewer.DocumentViewer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import urlmatch.UrlMatcher;
import intents.PackageUtils;

/**
 * Manages interactions with a modal view.
 */
public class ModalViewManager {
    /**
     * Used only to start the file chooser activity for a result.
     */
    private final FendatorTabs plugin;

    /**
     * Taken from the plugin in the constructor; supplies the current activity and main-thread
     * execution for all UI work here.
     */
    private final Bridge bridge;
    /**
     * Passed to startActivityForResult so the plugin can route the file chooser result back.
     */
    private final String callbackName;
    /**
     * Set in showDialog and cleared in onDialogCancelled; while it is null, cancelDialog does
     * nothing.
     */
    private AlertDialog dialog;

    // file upload
    private ValueCallback fileCallback = null;
    /**
     * Pending multi-file callback from the WebView; onFileChosen answers it once and then clears
     * it.
     */
    private ValueCallback fileCallbackMulti = null;

    /**
     * Created in showModal; getWebView dereferences it, so WebView access is only valid after
     * showModal has run.
     */
    private ModalWebViewHolder webViewHolder = null;
    /**
     * The openModal call. All tab events fire on it, and its callback id is both the returned
     * tabId and the key removed from the plugin's modal view map.
     */
    private PluginCall pluginCall = null;
    /**
     * Holds the close pattern set in openModal; a matching URL closes the modal.
     */
    private UrlMatcher urlMatcher = new UrlMatcher();

    /**
     * Root view of the dialog. Non-null means a modal is showing; dismissModal and
     * closeOnPatternMatch use it as that state flag.
     */
    private LinearLayout modalContainer = null;
    private RelativeLayout toolbar = null;
    private LinearLayout closeButton = null;
    private LinearLayout rightButton = null;
    private ProgressBar progressBar = null;
    /**
     * Set near the end of showModal and read by addRightButton, so a right button can only be
     * built after the toolbar exists.
     */
    private ToolbarTheme toolbarConfig;

    public int progress = 0;

    /**
     * Once true, onReceivedHttpAuthRequest answers further requests without stored credentials or
     * a dialog.
     */
    public boolean authAttempted = false;
    /**
     * Points to the most recently constructed manager; dismissModal clears it only while it still
     * points to the dismissed one.
     */
    static ModalViewManager instance;

    /**
     * Keeps the display metrics, button height and foreground colors from showModal so buttons
     * added later match the close button. toolbarHeight receives the 32 dp close button height,
     * not the 50 dp toolbar height.
     */
    private static class ToolbarTheme {
        public DisplayMetrics metrics;
        public int toolbarHeight;
        public JSONArray themeColors;

        public ToolbarTheme(DisplayMetrics metrics, int toolbarHeight, JSONArray themeColors) {
            this.metrics = metrics;
            this.toolbarHeight = toolbarHeight;
            this.themeColors = themeColors;
        }
    }

    // Listen for back actions
    private boolean onBackKey(Activity activity, DialogInterface dialog, int keyCode, KeyEvent event) {
        // A null WebView or any event other than back-key-down returns false and leaves handling
        // to the dialog.
        WebView wv = getWebView();
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && (wv != null)) {
            // Check if webview can go back
            if (wv.canGoBack()) {
                // We can go back, simply return
                Logger.info("Back button pressed in modal view, navigating to previous URL.");
                wv.goBack();
            } else {
                Logger.info("Back button pressed, closing modal view.");
                // No history is left, so the modal closes with the current URL and userCancelled
                // set to true.
                dismissModal(activity, wv.getUrl(), true);
            }
            // Consuming the key stops the dialog's default back handling from cancelling it a
            // second way.
            return true;
        }
        return false;
    }

    // Listen for close button presses
    private boolean onCloseButtonTouch(PluginCall pluginCall, View v, MotionEvent event) {
        // Returning false on every event lets the view's normal touch processing continue after
        // the highlight change.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Set button highlight
            v.setAlpha(0.3f);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Remove button highlight
            v.setAlpha(1.0f);
            // Fire the button event if a plugin call is set
            if (pluginCall != null) {
                // Only the right button is built with a plugin call, so its presses are reported
                // to JavaScript and the modal stays open.
                FendatorTabs.Companion.fireEvent(
                    pluginCall,
                    FendatorTabs.TabEvent.BUTTON_PRESSED,
                    new JSObject()
                );
            } else {
                // The close button is created with a null call, so a press dismisses the modal as
                // a user cancel.
                Logger.info("Modal view close button pressed, returning to main webview.");
                bridge.getActivity().runOnUiThread(this::cancelModal);
            }
        }
        // Return false to tell handler to continue processing the event
        return false;
    }

    // Receive and handle http authentication requests
    public boolean onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
        // Reads basicAuthConfig from the stored plugin call, so openModal must have run first.
        // Each early exit returns true without touching the handler; the paths that proceed or
        // pass the handler to the dialog return false.
        Logger.info("ModalView::onReceivedHttpAuthRequest");
        JSObject basicAuthConfig = pluginCall.getObject("basicAuthConfig");

        if (basicAuthConfig == null || !basicAuthConfig.getBoolean("enabled", false)) {
            Logger.info("ModalView::onReceivedHttpAuthRequest basicAuth disabled.");
            return true;
        }

        if (authAttempted) {
            return true;
        }

        if (!webView.getUrl().startsWith("https:")) {
            Logger.warn("Basic Auth is only supported for sites served over https");
            return true;
        }

        // Credentials the WebView has stored for this host and realm, as a username and password
        // pair.
        String[] credentials = webView.getHttpAuthUsernamePassword(host, realm);

        // Stored credentials are used only if the handler allows it and both the username and the
        // password are present.
        if (handler.useHttpAuthUsernamePassword() && credentials != null && credentials.length >= 2) {
            Logger.info("ModalView::onReceivedHttpAuthRequest useHttpAuthUsernamePassword is TRUE");
            Logger.info("\tStored credentials are: " + credentials[0] + " ********");
            handler.proceed(credentials[0], credentials[1]);
            return false;
        }

        // The dialog is built on the main thread instead of inside this callback.
        bridge.executeOnMainThread(
            () -> {
                showBasicAuthDialog(basicAuthConfig, webView, handler, host, realm);
            }
        );
        return false;
    }

    /**
     * Each label keeps its BasicAuthLabels default unless the config supplies that key.
     */
    private void showBasicAuthDialog(JSObject basicAuthConfig, WebView webView, HttpAuthHandler handler, String host, String realm) {
        BasicAuthDialog.BasicAuthLabels labels = new BasicAuthDialog.BasicAuthLabels();
        labels.title = basicAuthConfig.getString("title", labels.title);
        labels.passwordLabel = basicAuthConfig.getString("passwordLabel", labels.passwordLabel);
        labels.usernameLabel = basicAuthConfig.getString("usernameLabel", labels.usernameLabel);
        labels.loginButtonTitle = basicAuthConfig.getString("loginButtonTitle", labels.loginButtonTitle);
        labels.cancelButtonTitle = basicAuthConfig.getString("cancelButtonTitle", labels.cancelButtonTitle);

        // The dialog receives the static instance rather than this, plus the WebView and handler
        // it must answer.
        new BasicAuthDialog(
            bridge.getActivity(),
            instance,
            webView,
            handler,
            host,
            realm,
            labels,
            true,
            true
        )
            .show();
    }

    // Create and show the modal view
    private void showModal(PluginCall pluginCall, Activity activity, String userAgent) {
        // Default toolbar color, kept when theme.bgColor is absent or cannot be read as four
        // integers.
        int toolbarColor = 0xFFEEEEEE;
        // colors holds the background theme; themeColors holds the foreground used for text,
        // buttons and icon tints.
        JSONArray colors = null;
        JSONArray themeColors = null;

        String url = pluginCall.getString("url");
        String closeButtonTitle = pluginCall.hasOption("closeButtonTitle")
            ? pluginCall.getString("closeButtonTitle")
            : null;
        String title = pluginCall.hasOption("title") ? pluginCall.getString("title") : null;

        // theme is required; the call is rejected before any view is built.
        if (!pluginCall.hasOption("theme")) {
            pluginCall.reject("`theme` is missing");
            return;
        }

        if (pluginCall.hasOption("theme")) {
            JSObject theme = pluginCall.getObject("theme");
            if (theme.has("bgColor")) {
                try {
                    // getJSONArray throws when bgColor is not an array, and the call is rejected
                    // instead of building the modal.
                    colors = theme.getJSONArray("bgColor");
                } catch (JSONException e) {
                    e.printStackTrace();
                    pluginCall.reject("`theme.bgColor` is missing");
                    return;
                }
            }

            if (theme.has("fgColor")) {
                try {
                    themeColors = theme.getJSONArray("fgColor");
                } catch (JSONException e) {
                    e.printStackTrace();
                    pluginCall.reject("`theme.fgColor` is missing");
                    return;
                }
            }
        }

        Logger.info("Displaying modal view.");

        // Create parent container
        modalContainer = new LinearLayout(activity);
        modalContainer.setOrientation(LinearLayout.VERTICAL);
        modalContainer.setLayoutParams(
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );

        // Add theme color to toolbar
        if (colors != null) {
            try {
                // Color arrays are read as [red, green, blue, alpha], so [255, 0, 0, 255] gives
                // opaque red; a short or non-integer array keeps the default.
                toolbarColor = Color.argb(colors.getInt(3), colors.getInt(0), colors.getInt(1), colors.getInt(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The container shares the toolbar color, so the area above the toolbar matches it.
        modalContainer.setBackgroundColor(toolbarColor);

        // Create progress bar
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Range 0 to 100 matches the values setLoadProgress receives; the bar is 2 pixels tall and
        // spans the full width.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setLayoutParams(
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2)
        );
        progressBar.setBackgroundColor(Color.BLACK);
        modalContainer.addView(progressBar);

        // Get DPI metrics
        DisplayMetrics metrics = new DisplayMetrics();
        // Density from these metrics converts every dp size below into pixels.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Create toolbar
        toolbar = createToolbar(metrics, toolbarColor);

        // Add close button
        closeButton = createCloseButton(metrics, closeButtonTitle, themeColors);
        // Id 11 is what the title's RIGHT_OF rule refers to.
        closeButton.setId(11);
        // 32 dp in pixels; at density 2.0 this is 64 px.
        int closeButtonHeight = Math.round(32.0f * metrics.density);
        RelativeLayout.LayoutParams paramsClose = new RelativeLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            closeButtonHeight
        );
        paramsClose.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        toolbar.addView(closeButton, paramsClose);

        // Add title text
        TextView titleText = createTitle(metrics, title, themeColors);
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The title starts right of the close button and takes the remaining width until
        // addRightButton adds a LEFT_OF rule.
        textLayoutParams.addRule(RelativeLayout.RIGHT_OF, closeButton.getId());
        toolbar.addView(titleText, textLayoutParams);

        modalContainer.addView(toolbar);

        Logger.info("Adding WebView Proxy");
        webViewHolder = new ModalWebViewHolder(instance, activity);
        // Builds the WebView with the caller's user agent and the call's options before it is
        // placed in the layout.
        WebView webView = webViewHolder.create(userAgent, pluginCall);
        // Weight 1 makes the WebView fill all the height left below the progress bar and toolbar.
        modalContainer.addView(webView, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            1.0F
        ));
        webView.loadUrl(url);

        // The dialog is shown before focus is requested so key input reaches the WebView inside
        // it.
        showDialog(modalContainer, activity);
        webView.requestFocus(View.FOCUS_DOWN);

        // Saved after the toolbar exists because addRightButton, here and later from
        // updateRightButton, reads it.
        this.toolbarConfig = new ToolbarTheme(metrics, closeButtonHeight, themeColors);

        // buttonRight is optional; a null description adds nothing.
        JSObject rightButtonDescription = pluginCall.getObject("buttonRight");
        addRightButton(rightButtonDescription);

        // The callback id doubles as the tab id that JavaScript uses to refer to this modal.
        JSObject result = new JSObject()
            .put("tabId", pluginCall.getCallbackId());

        pluginCall.resolve(result);
    }

    private void applyPadding(DisplayMetrics metrics, View v) {
        // 4 dp vertical and 8 dp horizontal padding; at density 3.0 that is 12 px top and bottom
        // and 24 px at the sides.
        int padding = Math.round(4.0f * metrics.density);
        v.setPadding(padding * 2, padding, padding * 2, padding);
    }

    private void applyTextStyle(DisplayMetrics metrics, TextView tv) {
        applyPadding(metrics, tv);
        // The size is converted to pixels here and set in pixel units, so it follows screen
        // density but not the user's font scale.
        float textSize = 18.0f * metrics.density;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private TextView createTitle(DisplayMetrics metrics, String title, JSONArray colors) {
        MAMTextView textView = new MAMTextView(bridge.getActivity());
        // Id 10 lets addRightButton and setTitle find this view inside the toolbar.
        textView.setId(10);

        if (title != null) {
            textView.setText(title);
        } else {
            textView.setText("");
        }

        // Opaque black unless the foreground theme array supplies a color.
        int textColor = 0xFF000000;

        if (colors != null) {
            try {
                textColor = Color.argb(colors.getInt(3), colors.getInt(0), colors.getInt(1), colors.getInt(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        textView.setTextColor(textColor);
        textView.setGravity(Gravity.START);

        // A single ellipsized line keeps long titles from growing the fixed-height toolbar.
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);

        applyTextStyle(metrics, textView);
        return textView;
    }

    private LinearLayout createCloseButton(DisplayMetrics metrics, String title, JSONArray colors) {
        return createButton(metrics, title, null, colors, null);
    }

    /**
     * With an icon the button shows a tinted image from the assets, otherwise a text label. A null
     * pluginCall gives close behaviour; a non-null one reports presses as events. Returns null if
     * the icon cannot be opened.
     */
    private LinearLayout createButton(DisplayMetrics metrics, String title, String icon, JSONArray colors, PluginCall pluginCall) {
        LinearLayout innerContainer = new LinearLayout(bridge.getActivity());
        innerContainer.setLongClickable(true);

        innerContainer.setOnTouchListener((v, event) -> ModalViewManager.this.onCloseButtonTouch(pluginCall, v, event));

        // Default blue for the label or icon tint when no foreground colors are given.
        int color = 0xFF1C8DD9;
        if (colors != null) {
            try {
                color = Color.argb(colors.getInt(3), colors.getInt(0), colors.getInt(1), colors.getInt(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        innerContainer.setGravity(Gravity.CENTER);

        if (icon != null) {
            ImageView imageView = new ImageView(bridge.getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setMinimumHeight(100);
            imageView.setMinimumWidth(100);

            // Icons are read from the app assets under "public/", so an icon value "img/x.png"
            // opens "public/img/x.png"; the stream is closed once the drawable is built.
            try (InputStream iconStream = bridge.getActivity().getAssets().open("public/" + icon)) {
                Drawable image = Drawable.createFromStream(iconStream, null);
                // The icon is tinted with the same color a text button would use.
                image.setTint(color);
                imageView.setImageDrawable(image);
            } catch (IOException e) {
                Logger.error("Could not create button from image file: '" + icon);
                return null;
            }

            innerContainer.addView(imageView);
        } else {
            TextView innerText = new MAMTextView(bridge.getActivity());
            if (title != null) {
                innerText.setText(title);
            } else {
                // A close button without closeButtonTitle shows "Close".
                innerText.setText("Close");
            }

            innerText.setTextColor(color);
            innerText.setGravity(Gravity.CENTER);

            applyTextStyle(metrics, innerText);

            innerContainer.addView(innerText);
        }

        return innerContainer;
    }

    private void addRightButton(JSObject rightButtonDescription) {
        if (rightButtonDescription == null) {
            return;
        }

        // When both keys are present the title wins and the icon is ignored.
        boolean hasTitle = rightButtonDescription.has("title");
        boolean hasIcon = rightButtonDescription.has("icon");

        LinearLayout button = null;
        if (hasTitle) {
            String label = rightButtonDescription.getString("title");
            // The stored plugin call makes presses fire BUTTON_PRESSED instead of closing the
            // modal.
            button = createButton(this.toolbarConfig.metrics, label, null, this.toolbarConfig.themeColors, this.pluginCall);
        } else if (hasIcon) {
            String icon = rightButtonDescription.getString("icon");
            button = createButton(this.toolbarConfig.metrics, "", icon, this.toolbarConfig.themeColors, this.pluginCall);
            // An icon that could not be opened gives no button.
            if (button == null) {
                return;
            }
            // Icon buttons need padding here; text buttons already get it through applyTextStyle
            // on their label.
            applyPadding(this.toolbarConfig.metrics, button);
        } else {
            return;
        }

        button.setId(12);
        // The title view from createTitle, found by its id 10.
        TextView titleText = toolbar.findViewById(10);

        RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
        // Ending the title left of the button keeps a long title from running under it.
        titleLayoutParams.addRule(RelativeLayout.LEFT_OF, button.getId());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            this.toolbarConfig.toolbarHeight
        );

        // Replacing a previous right button keeps at most one in the toolbar.
        if (this.rightButton != null) {
            toolbar.removeView(this.rightButton);
            this.rightButton = null;
        }

        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        this.rightButton = button;
        toolbar.addView(button, params);
    }

    private RelativeLayout createToolbar(DisplayMetrics metrics, int toolbarColor) {
        MAMRelativeLayout toolbar = new MAMRelativeLayout(bridge.getActivity());
        // 50 dp tall with 8 dp side padding; at density 2.0 that is 100 px and 16 px.
        int toolbarHeight = Math.round(50.0f * metrics.density);
        int padding = Math.round(8.0f * metrics.density);

        toolbar.setLayoutParams(
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight)
        );
        toolbar.setGravity(Gravity.CENTER);
        toolbar.setBackgroundDrawable(new ColorDrawable(toolbarColor));
        toolbar.setPadding(padding, 0, padding, 0);

        // Returning true consumes every touch on empty toolbar space so it does not reach views
        // below the dialog.
        toolbar.setOnTouchListener((v, event) -> {
            Logger.info("Handle onTouch() => will be ignored to prevent click events on underlying layers.");
            return true;
        });

        return toolbar;
    }

    // Show dialog with WebView
    private void showDialog(LinearLayout container, Activity activity) {
        // Get size of device
        final Rect dimensions = new Rect();
        // The visible display frame excludes areas covered by system bars; its size sets the
        // container's minimum size.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(dimensions);

        // Init dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.BrowserDialog);

        // Set width and height
        float fMarginRight = 1.0f;
        // A factor of 1.0 on each axis makes the container at least the full visible width and
        // height.
        float fMarginBottom = 1.0f;

        container.setMinimumWidth((int)(dimensions.width() * fMarginRight));
        container.setMinimumHeight((int)(dimensions.height() * fMarginBottom));

        dialogBuilder.setView(container);
        this.dialog = dialogBuilder.create();
        // The window may be null, so every window change below is guarded.
        Window window = dialog.getWindow();

        if (window != null) {
            window.setWindowAnimations(R.style.SlidingDialogAnimation);
            View decorView = window.getDecorView();

            // The animation style is set again after the decor view's current layout pass so it is
            // not replaced when the window attaches.
            decorView.post(() -> window.setWindowAnimations(R.style.SlidingDialogAnimation));
        }

        // Back presses go to onBackKey, which navigates WebView history before closing.
        dialog.setOnKeyListener((dialog, keyCode, event) -> ModalViewManager.this.onBackKey(activity, dialog, keyCode, event));

        dialog.setTitle(null);
        dialog.show();

        if (window != null) {
            // Applied after show() so the dialog window fills the screen instead of using the
            // dialog style's default size.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // Allow the soft keyboard inside the dialog
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            );
        }
    }

    // Check if closeOnPattern is set
    private boolean closeOnPatternMatch(String urlToMatch) {
        // Ignore if no urlToMatch is set or if we are not in ModalView state
        if ( (urlToMatch == null) || (modalContainer == null) ) {
            // Without a URL or a showing modal there is nothing to close.
            return false;
        }

        // Check if pattern matches
        if (urlMatcher.matches(urlToMatch)) {
            Logger.info("Match pattern hit in modal view, closing and returning current URL.");
            // Closing is posted to the UI thread, so true is returned before the modal is actually
            // dismissed.
            bridge.getActivity().runOnUiThread(
                () -> closeModalWithUrl(urlToMatch)
            );
            return true;
        }
        return false;
    }

    // Close the modal view and resolve the plugin call with the given URL
    private void closeModalWithUrl(String urlToResolve) {
        Activity activity = bridge.getActivity();
        // Resolves with the matched URL rather than the WebView's current URL, and counts as not
        // cancelled by the user.
        dismissModal(activity, urlToResolve, false);
    }

    private void closeModal(Activity activity) {
        WebView webView = getWebView();
        // Closing through the async API reports the WebView's current URL with userCancelled
        // false.
        dismissModal(activity, webView.getUrl(), false);
    }

    // Action performed when dialog is cancelled
    private void onDialogCancelled(android.os.Handler handler, Runnable closer, DialogInterface dialogInterface) {
        // Posting the closer sends the CLOSED event after the cancel callback returns.
        handler.post(closer);
        // Clearing the reference makes a later cancelDialog return without doing anything.
        dialog = null;
        // The WebView is destroyed here, while the holder still references it, so getWebView after
        // this returns a destroyed view.
        getWebView().destroy();
    }

    // Cancel and close the dialog
    private void cancelDialog(Activity activity, Runnable closer) {
        // Without a dialog there is nothing to cancel and the closer never runs, so no CLOSED
        // event fires.
        if (dialog == null) {
            return;
        }
        android.os.Handler mainHandler = new android.os.Handler(activity.getMainLooper());
        // The listener is installed just before cancel() so the closer carries this dismissal's
        // result.
        dialog.setOnCancelListener((dialogInterface) -> ModalViewManager.this.onDialogCancelled(mainHandler, closer, dialogInterface));
        dialog.cancel();
    }

    // Parse accept types parameters for intent
    private String[] parseAcceptTypes(String mediaTypesStr) {
        // A null list accepts any type.
        if (mediaTypesStr == null) {
            // Fallback to "any"
            return new String[] {"*/*"};
        }

        ArrayList<String> acceptedTypes = new ArrayList<>();
        // Entries are matched as given; ".pdf,image/png,foo" yields application/pdf from the
        // extension, image/png as a known type, and drops foo.
        String[] mediaTypes = mediaTypesStr.split(",");
        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        for (String mediaType: mediaTypes) {
            if (mediaType.startsWith(".")) {
                // Handle file extension
                String mimeType = mtm.getMimeTypeFromExtension(mediaType.substring(1));
                if (mimeType != null) {
                    acceptedTypes.add(mimeType);
                }
            } else if (mtm.hasMimeType(mediaType)) {
                // Handle valid mime type
                acceptedTypes.add(mediaType);
            }
        }
        // If no entry is recognised, fall back to any type rather than an empty filter.
        if (acceptedTypes.size() == 0) {
            acceptedTypes.add("*/*");
        }
        String[] returnTypes = new String[acceptedTypes.size()];
        return acceptedTypes.toArray(returnTypes);
    }

    /**
     * Static, so it reaches the bridge through the plugin's singleton instance instead of a
     * manager.
     */
    static public void openUriExternally(Uri url, String mimeType) {
        Logger.info("Trying to open URI as intent: " + url.toString());
        FendatorTabs plugin = FendatorTabs.Companion.getInstance();
        Bridge bridge = plugin.getBridge();
        DocumentViewer documentViewer = DocumentViewer.Companion.create(bridge);
        FileType fileType =  FileTypeResolver.Companion.create(bridge).resolve(url.toString(), mimeType);

        // File types resolved as internal open in the app's document viewer; everything else goes
        // to an ACTION_VIEW intent.
        if (fileType instanceof FileType.Internal) {
            documentViewer.openUrl(url.toString(), true, true, mimeType);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);

            AppCompatActivity appCompatActivity = bridge.getActivity();
            PackageManager packageManager = appCompatActivity.getPackageManager();

            // Only activities that accept default-category intents count; with none, the URL is
            // logged and nothing opens.
            List<ResolveInfo> resolvableActivities = PackageUtils.queryIntentActivities(
                packageManager,
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            );

            if (!resolvableActivities.isEmpty()) {
                Logger.info("Allowing another Android app to handle URL: " + url);
                appCompatActivity.startActivity(intent);
            } else {
                Logger.warn("Attempted to open a URL which could not be handled: " + url);
            }
        }
    }

    /**
     * Fired on the open call with the url and userCancelled result built in dismissModal.
     */
    private void notifyModalClosed(JSObject result) {
        FendatorTabs.Companion.fireEvent(
            this.pluginCall,
            FendatorTabs.TabEvent.CLOSED,
            result
        );
    }

    private void cancelModal() {
        Activity activity = bridge.getActivity();
        final WebView webView = webViewHolder.getWebView();
        // Reached from the close button, so the dismissal counts as cancelled by the user.
        dismissModal(activity, webView.getUrl(), true);
    }

    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Stop webView to prevent further loading
        webViewHolder.getWebView().stopLoading();

        Logger.info("Received a file download response. Opening URL externally ");
        // The download URL and its MIME type decide between the in-app viewer and another app.
        openUriExternally(Uri.parse(url), mimetype);
    }

    /**
     * Each pending callback is answered at most once and then cleared. A null fileUrl gives the
     * multi callback null, which ends the WebView's file request without a file.
     */
    public void onFileChosen(Uri fileUrl) {
        Logger.info("Handling File upload value callbacks");

        if (fileCallback != null) {
            fileCallback.onReceiveValue(fileUrl);
            fileCallback = null;
        }

        if (fileCallbackMulti != null) {
            if (fileUrl != null) {
                fileCallbackMulti.onReceiveValue(new Uri[] {fileUrl});
            } else {
                fileCallbackMulti.onReceiveValue(null);
            }
            fileCallbackMulti = null;
        }
    }

    public void openFileChooser(ValueCallback uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
        Logger.info("Received a file upload event. Opening native File Browser with MIME Types:");
        // The accept types are joined into one comma-separated string so parseAcceptTypes can
        // filter them.
        String mediaTypesStr = TextUtils.join(",", fileChooserParams.getAcceptTypes());
        // Stored until onFileChosen delivers the picked file.
        fileCallbackMulti = uploadMsg;

        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, parseAcceptTypes(mediaTypesStr));
        // The generic type lets the picker open, while EXTRA_MIME_TYPES limits what it offers.
        intent.setType("*/*");

        Intent chooserIntent = Intent.createChooser(intent, "File Browser");
        // The plugin routes the chooser result back by callbackName.
        plugin.startActivityForResult(pluginCall, chooserIntent, callbackName);
    }

    public void onReceivedError(String description, String failingUrl) {
        Logger.warn("[Forge modal WebView error] " + description);
        // The event payload carries the failing URL and the WebView's error description.
        JSObject errorInfo = new JSObject();
        errorInfo.put("url", failingUrl);
        errorInfo.put("description", description);
        FendatorTabs.Companion.fireEvent(
            pluginCall,
            FendatorTabs.TabEvent.LOAD_ERROR,
            errorInfo
        );
    }

    public void onPageFinished(String url) {
        JSObject urlInfo = new JSObject();
        urlInfo.put("url", url);
        FendatorTabs.Companion.fireEvent(
            pluginCall,
            FendatorTabs.TabEvent.LOAD_FINISHED,
            urlInfo
        );
    }

    public void checkUrlPattern(String url) {
        // The match result is discarded; a match still schedules the close.
        closeOnPatternMatch(url);
    }

    public void onPageStarted(String url) {
        JSObject urlInfo = new JSObject();
        urlInfo.put("url", url);
        FendatorTabs.Companion.fireEvent(
            pluginCall,
            FendatorTabs.TabEvent.LOAD_STARTED,
            urlInfo
        );
    }

    public void setLoadProgress(int progress) {
        progressBar.setProgress(progress);

        // The bar hides when loading completes and shows for any other value, such as 40.
        if (progress == 100) {
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    // ModalView public interface

    public ModalViewManager(FendatorTabs plugin, String callbackName) {
        // The static instance now refers to this manager until it is dismissed.
        instance = this;
        this.bridge = plugin.getBridge();
        this.plugin = plugin;
        this.callbackName = callbackName;
    }

    public void openModal(PluginCall pluginCall, String userAgent) {
        this.pluginCall = pluginCall;
        // The pattern is set before the UI is built so URLs met during the first load can already
        // close the modal.
        urlMatcher.setPattern(pluginCall.getString("pattern"));
        Activity activity = bridge.getActivity();
        // All view creation happens on the main thread; the call is resolved there too.
        bridge.executeOnMainThread(
            () -> showModal(pluginCall, activity, userAgent)
        );
    }

    public void updateRightButton(JSObject rightButtonDescription) {
        // Removes any current button first, so a null description only clears it.
        if (this.rightButton != null) {
            toolbar.removeView(this.rightButton);
            this.rightButton = null;
        }

        addRightButton(rightButtonDescription);
    }

    public void setTitle(String title) {
        TextView titleText = toolbar.findViewById(10);
        // The title view is looked up on the calling thread. Only setText runs on the main
        // thread.
        bridge.executeOnMainThread(() -> titleText.setText(title));
    }

    public boolean shouldCloseForUrl(String url) {
        // True means a close has been scheduled on the UI thread, not that the modal is already
        // gone.
        return closeOnPatternMatch(url);
    }

    public void closeModalAsync() {
        final Activity activity = bridge.getActivity();
        // closeModal reads the WebView's URL on the UI thread where the WebView lives.
        activity.runOnUiThread(
            () -> closeModal(activity)
        );
    }

    public final WebView getWebView() {
        // Only valid after showModal has created the holder.
        return webViewHolder.getWebView();
    }

    public void dismissModal(Activity activity, String url, boolean userCancelled) {

        // A second dismissal returns here, so the CLOSED event fires at most once per modal.
        if (modalContainer == null) {
            return;
        }

        // Return with called URL
        JSObject result = new JSObject();
        result.put("url", url);
        result.put("userCancelled", userCancelled);

        // Notify listeners once the dialog is cancelled
        cancelDialog(
            activity,
            () -> ModalViewManager.this.notifyModalClosed(result)
        );

        // A newer manager that replaced the static instance keeps it.
        if (instance == this) {
            instance = null;
        }

        // Marks the modal as closed at once, before the posted cancel finishes, so pattern checks
        // stop matching.
        modalContainer = null;
        // Removes the entry keyed by the same callback id that was returned as tabId.
        FendatorTabs.Companion.getInstance().getModalViews().remove(pluginCall.getCallbackId());
    }

}
