/*
 * The constructor builds the two fields and the dialog, but nothing appears until show. Each exit
 * answers the handler: the log-in button proceeds with the typed values, the cancel button and a
 * cancel by back key or outside touch call cancel.
 */
package com.fendator.capacitor.plugin.tabs;

import android.app.Activity;
import android.text.InputType;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks for the username and password of a basic-auth challenge in the modal WebView and answers
 * the challenge with them, or cancels it.
 */
public class BasicAuthDialog {

    /**
     * Plain English defaults; the fields are public so a caller can replace any of them.
     */
    public static class BasicAuthLabels {
        public String title = "Authentication required";
        public String usernameLabel = "Username";
        public String passwordLabel = "Password";
        public String loginButtonTitle = "Log in";
        public String cancelButtonTitle = "Cancel";
    }

    private final AlertDialog dialog;

    public BasicAuthDialog(
        Activity activity,
        ModalViewManager manager,
        WebView webView,
        HttpAuthHandler handler,
        String host,
        String realm,
        BasicAuthLabels labels,
        boolean storeCredentials,
        boolean cancelable
    ) {
        EditText username = new EditText(activity);
        username.setHint(labels.usernameLabel);
        // Single line, so Enter adds no line break to the username.
        username.setSingleLine();
        EditText password = new EditText(activity);
        password.setHint(labels.passwordLabel);
        // The password variation needs the text class with it and masks what is typed.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(username);
        fields.addView(password);

        // With cancelable false, back and outside touches do nothing, so one of the two buttons
        // must be chosen.
        dialog = new AlertDialog.Builder(activity)
            .setTitle(labels.title)
            .setView(fields)
            .setCancelable(cancelable)
            .setPositiveButton(labels.loginButtonTitle, (d, which) -> {
                String user = username.getText().toString();
                String pass = password.getText().toString();
                // Stored in the WebView for this host and realm only when storeCredentials is set.
                if (storeCredentials) {
                    webView.setHttpAuthUsernamePassword(host, realm, user, pass);
                }
                // manager may be null; when present it is marked before the credentials go out.
                if (manager != null) {
                    manager.authAttempted = true;
                }
                // Empty fields are sent as empty strings.
                handler.proceed(user, pass);
            })
            .setNegativeButton(labels.cancelButtonTitle, (d, which) -> handler.cancel())
            .setOnCancelListener(d -> handler.cancel())
            .create();
    }

    public void show() {
        dialog.show();
    }
}
