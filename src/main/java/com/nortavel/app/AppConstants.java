package com.nortavel.app;

/**
 * Constantes globales de la app.
 */
public class AppConstants {
    /**
     * Every URL below is built from this base, so changing it moves all endpoints together. The
     * system property nortavel.base_url points it at another server, such as the stand-in in stubs/.
     */
    public static final String BASE_URL = System.getProperty("nortavel.base_url", "https://app.example");
    public static final String URL_PADRE = BASE_URL + "/padre/index.php";
    public static final String URL_HIJO = BASE_URL + "/hijo/dashboard.php";
    public static final String URL_REGISTRO = BASE_URL + "/registro.php";
    public static final String LOGIN_API = BASE_URL + "/api/native_login.php";
    public static final String GET_HIJOS_API = BASE_URL + "/api/get_hijos.php";
    public static final String REGISTER_FCM_API = BASE_URL + "/api/guardar_fcm_token.php";
    /**
     * Notification channel id. A different value creates a separate channel on the device.
     */
    public static final String CHANNEL_ID = "nortavel_general";
}
