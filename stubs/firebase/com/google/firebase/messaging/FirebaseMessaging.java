/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which needs Google's push service
 * and can't be had here. It holds only what the app calls: getInstance() and getToken(), whose
 * Task (the real one of play-services-tasks) completes with a random token made once per app
 * instance, as a device keeps one token until it is rotated.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
