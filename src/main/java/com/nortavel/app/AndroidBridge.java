/*
 * Exposes the stored session and two actions to JavaScript in a WebView through
 * @JavascriptInterface methods. The getters read through the SessionManager built in the
 * constructor. logout clears that same session before opening LoginActivity.
 */
package com.nortavel.app;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * Puente nativo JavaScript.
 * Expone métodos Java al JS del sitio mediante @JavascriptInterface.
 */
public class AndroidBridge {

    private final Context context;
    private final SessionManager sessionManager;

    public AndroidBridge(Context context) {
        this.context = context;
        this.sessionManager = new SessionManager(context);
    }

    @JavascriptInterface
    public void logout() {
        sessionManager.clearSession();
        Intent i = new Intent(context, LoginActivity.class);
        // NEW_TASK lets the start succeed when the context is not an Activity. CLEAR_TASK drops
        // the existing activities, so Back cannot return to the logged-in screens.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    @JavascriptInterface
    public String getFcmToken() {
        return sessionManager.getFcmToken();
    }

    @JavascriptInterface
    public String getUserRole() {
        return sessionManager.getUserRole();
    }

    @JavascriptInterface
    public int getUserId() {
        return sessionManager.getUserId();
    }

    @JavascriptInterface
    public void showToast(String message) {
        // A null or empty message shows nothing.
        if (message != null && !message.isEmpty()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
