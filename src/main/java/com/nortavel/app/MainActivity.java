package com.nortavel.app;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Pantalla principal: la web app en un WebView con la sesión del login nativo.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(this);

        // The login saved its cookies as "name=value; " pairs. CookieManager takes one per call.
        CookieManager cookieManager = CookieManager.getInstance();
        for (String cookie : sessionManager.getCookies().split(";")) {
            if (!cookie.trim().isEmpty()) {
                cookieManager.setCookie(AppConstants.BASE_URL, cookie.trim());
            }
        }

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the WebView, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new AndroidBridge(this), "Android");
        setContentView(webView);

        // The login passes "" when the server sent no redirect_url: the role's home page is used.
        String targetUrl = getIntent().getStringExtra("target_url");
        if (targetUrl == null || targetUrl.isEmpty()) {
            targetUrl = "hijo".equals(sessionManager.getUserRole()) ? AppConstants.URL_HIJO : AppConstants.URL_PADRE;
        }
        webView.loadUrl(targetUrl);
    }
}
