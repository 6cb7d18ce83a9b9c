/*
 * Keeps the login session (role, user id, name and cookie string) and two device-level values, the
 * push token and the last parent email, in one private SharedPreferences file. Every getter reads
 * straight from that file, so separate instances made over the same Context see the same data.
 */
package com.nortavel.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sesión del usuario guardada en SharedPreferences.
 */
public class SessionManager {

    private static final String PREFS_NAME = "nortavel_session";
    private static final String KEY_ROL = "rol";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NOMBRE = "nombre";
    private static final String KEY_COOKIES = "cookies";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_PARENT_EMAIL = "parent_email";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveSession(String rol, int userId, String nombre, String cookies) {
        // apply() updates the in-memory values at once and writes to disk later, so a getter
        // called right after already sees the new session.
        prefs.edit()
                .putString(KEY_ROL, rol)
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_NOMBRE, nombre)
                .putString(KEY_COOKIES, cookies)
                .apply();
    }

    /**
     * A session counts as open by the saved role alone, so a saveSession with a null rol leaves
     * this false.
     */
    public boolean isLoggedIn() {
        return getUserRole() != null;
    }

    public String getUserRole() {
        return prefs.getString(KEY_ROL, null);
    }

    /**
     * -1 marks that no id is saved.
     */
    public int getUserId() {
        return prefs.getInt(KEY_USER_ID, -1);
    }

    /**
     * Empty rather than null when nothing is saved, so MainActivity's split finds no cookie to
     * set.
     */
    public String getCookies() {
        return prefs.getString(KEY_COOKIES, "");
    }

    /**
     * Ends the session. The push token and the saved parent email belong to the device and stay.
     */
    public void clearSession() {
        prefs.edit()
                .remove(KEY_ROL)
                .remove(KEY_USER_ID)
                .remove(KEY_NOMBRE)
                .remove(KEY_COOKIES)
                .apply();
    }

    public void saveFcmToken(String token) {
        prefs.edit().putString(KEY_FCM_TOKEN, token).apply();
    }

    public String getFcmToken() {
        return prefs.getString(KEY_FCM_TOKEN, null);
    }

    public void saveParentEmail(String email) {
        prefs.edit().putString(KEY_PARENT_EMAIL, email).apply();
    }

    public String getSavedParentEmail() {
        return prefs.getString(KEY_PARENT_EMAIL, null);
    }
}
