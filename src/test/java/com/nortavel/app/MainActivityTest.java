/*
 * Robolectric tests of MainActivity and its JavaScript bridge. Most tests log a parent in through
 * the login screen against the local server and open MainActivity with the intent that login
 * started. They then check the WebView's URL, cookie and bridge, the bridge's session reads,
 * toasts and logout, and the push token the server records.
 */
package com.nortavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    /**
     * MainActivity sets a bare WebView as its content view, so that WebView is the first child of
     * android.R.id.content.
     */
    private static ShadowWebView open(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0));
    }

    @Test
    public void showsTheRedirectUrlWithTheSessionCookieAndTheBridge() throws Exception {
        ShadowWebView web = open(Backend.loginPadre());

        assertEquals(AppConstants.URL_PADRE, web.getLastLoadedUrl());
        String cookies = new SessionManager(app).getCookies();
        // With a single session cookie, CookieManager returns it without the trailing separator,
        // so it equals the saved text before the first semicolon.
        assertEquals(cookies.substring(0, cookies.indexOf(';')), CookieManager.getInstance().getCookie(AppConstants.BASE_URL));
        assertTrue(web.getJavascriptInterface("Android") instanceof AndroidBridge);

        // An empty target_url must fall back to the role's home page, here the child one.
        new SessionManager(app).saveSession("hijo", 12, "Mateo", "");
        assertEquals(AppConstants.URL_HIJO, open(new Intent().putExtra("target_url", "")).getLastLoadedUrl());
    }

    @Test
    public void bridgeReadsTheSessionShowsToastsAndLogsOut() throws Exception {
        AndroidBridge bridge = (AndroidBridge) open(Backend.loginPadre()).getJavascriptInterface("Android");
        assertEquals("padre", bridge.getUserRole());
        assertEquals(1, bridge.getUserId());

        // Counting from the current total ignores the login's welcome toast; an empty message must
        // not be shown, so only one toast is added.
        int shown = ShadowToast.shownToastCount();
        bridge.showToast("Hola");
        bridge.showToast("");
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());

        bridge.logout();
        assertFalse(new SessionManager(app).isLoggedIn());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }

    @Test
    public void loginSyncsThePushTokenWithTheServer() throws Exception {
        // Deleting the file first stops a record from an earlier test from ending the wait.
        Backend.FCM_TOKENS.delete();
        AndroidBridge bridge = (AndroidBridge) open(Backend.loginPadre()).getJavascriptInterface("Android");
        // The server keys each record by user type and id, "padre:1" for this parent.
        Backend.await(() -> Backend.savedFcmTokens().has("padre:1"));

        JSONObject saved = Backend.savedFcmTokens().getJSONObject("padre:1");
        assertEquals("padre", saved.getString("user_type"));
        assertEquals(1, saved.getInt("user_id"));
        // FirebaseMessaging keeps one token per app instance, so the bridge must report the same
        // token that the server received.
        assertEquals(bridge.getFcmToken(), saved.getString("fcm_token"));
        assertTrue(saved.getString("device_model").contains("Android"));
    }

    @Test
    public void withoutASessionNoTokenIsFetchedOrSent() {
        // Without a saved session the sync must stop before fetching a token, so none is saved.
        FirebaseTokenHelper.syncTokenWithServer(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(new SessionManager(app).getFcmToken());
    }
}
