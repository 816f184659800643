/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm, which is not
 * served here): the GCM service on the device that hands the app a registration id for its
 * senders. Only the members PushManager calls.
 *
 * One id is made per sender (or set of senders) and kept, so later calls get the same id until
 * unregister() drops the app's ids. The device side keeps them in the "GoogleCloudMessaging"
 * preferences file of the app's context.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String PREFERENCES_NAME = "GoogleCloudMessaging";

    private final SharedPreferences store;

    private GoogleCloudMessaging(Context context) {
        store = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Returns the registration id kept for these senders, making one on the first call.
     * A sender id is a project number: an empty or non-numeric one is refused.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder key = new StringBuilder();
        for (String senderId : senderIds) {
            if (senderId == null || !senderId.matches("[0-9]+")) {
                throw new IOException("INVALID_SENDER");
            }
            if (key.length() > 0) key.append(',');
            key.append(senderId);
        }
        String regId = store.getString(key.toString(), null);
        if (regId == null) {
            regId = "gcm-" + UUID.randomUUID().toString().replace("-", "");
            store.edit().putString(key.toString(), regId).commit();
        }
        return regId;
    }

    /**
     * Drops every registration id kept for the app; the next register() makes a new one.
     */
    public synchronized void unregister() throws IOException {
        store.edit().clear().commit();
    }
}
