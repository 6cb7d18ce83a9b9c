package com.nortavel.app;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Ayudante de Firebase Cloud Messaging (FCM).
 * Obtiene el token FCM del dispositivo y lo registra en el servidor.
 */
public class FirebaseTokenHelper {

    private static final String TAG = "FirebaseTokenHelper";

    /**
     * Obtiene el token FCM actual y lo envía al servidor.
     */
    public static void syncTokenWithServer(Context context) {
        SessionManager sessionManager = new SessionManager(context);
        // Skips both the fetch and the upload unless a session exists, because the upload sends
        // the session's role and user id.
        if (!sessionManager.isLoggedIn()) return;

        try {
            // The listener runs later. This try only covers starting the request, not exceptions
            // thrown inside the callback.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful() || task.getResult() == null) {
                            Log.w(TAG, "No se pudo obtener token FCM: ", task.getException());
                            return;
                        }

                        String token = task.getResult();
                        // The token is stored locally before the upload, so getFcmToken returns it
                        // even if the request fails.
                        sessionManager.saveFcmToken(token);
                        enviarTokenAlServidor(sessionManager.getUserRole(), 
                                              sessionManager.getUserId(), token);
                    });
        } catch (Exception e) {
            Log.e(TAG, "Error inicializando FCM: " + e.getMessage());
        }
    }

    /**
     * Hace la solicitud HTTP al servidor para guardar o actualizar el token FCM.
     */
    public static void enviarTokenAlServidor(String role, int userId, String fcmToken) {
        // Network I/O cannot run on the main thread, which is where the task callback normally
        // arrives. The executor is shut down once its one task is queued, so its thread ends after it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                URL url = new URL(AppConstants.REGISTER_FCM_API);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; UTF-8");
                conn.setDoOutput(true);
                // Each timeout is 8000 ms, so one attempt waits about 16 s at most.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);

                JSONObject body = new JSONObject();
                body.put("user_type", role);
                body.put("user_id", userId);
                body.put("fcm_token", fcmToken);
                body.put("device_model", Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")");

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }

                // Reading the code completes the request. Any status, including errors, is only
                // logged, with no retry.
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "Token FCM registrado en servidor. Código HTTP: " + responseCode);
                conn.disconnect();

            } catch (Exception e) {
                Log.e(TAG, "Error enviando token FCM al servidor: " + e.getMessage());
            }
        });
        executor.shutdown();
    }
}
