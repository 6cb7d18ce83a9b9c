package com.nortavel.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Starts the backend stand-in of stubs/backend once per test run, points the app at it through the
 * nortavel.base_url setting, and drives the login screen against it.
 */
final class Backend {

    static final File FCM_TOKENS = new File(System.getProperty("java.io.tmpdir"), "nortavel-fcm-tokens.json");

    static void start() throws Exception {
        // System properties outlive Robolectric's sandboxes, so the server starts only once.
        if (System.getProperty("nortavel.base_url") != null) return;
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder("php", "-S", "127.0.0.1:" + port, "-t", "stubs/backend")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        builder.environment().put("FCM_TOKENS_FILE", FCM_TOKENS.getPath());
        Process php = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(php::destroy));
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
        System.setProperty("nortavel.base_url", "http://127.0.0.1:" + port);
    }

    /** Runs the main looper until the condition holds, as the app's requests answer on it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Submits the login screen's current request and waits for its answer. */
    static void submit(LoginActivity activity, int buttonId) throws InterruptedException {
        activity.findViewById(buttonId).performClick();
        await(() -> activity.findViewById(R.id.loginProgress).getVisibility() == View.GONE);
    }

    /** A parent login on the login screen; returns the intent that it started. */
    static Intent loginPadre() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        type(activity, R.id.etPapaEmail, "ana@example.com");
        type(activity, R.id.etPapaPassword, "secreto1");
        submit(activity, R.id.btnEntrarPapa);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void type(LoginActivity activity, int viewId, String text) {
        ((TextView) activity.findViewById(viewId)).setText(text);
    }

    /** What the stand-in recorded of the push tokens; empty until its file is there and whole. */
    static JSONObject savedFcmTokens() {
        try {
            return new JSONObject(new String(Files.readAllBytes(FCM_TOKENS.toPath())));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
