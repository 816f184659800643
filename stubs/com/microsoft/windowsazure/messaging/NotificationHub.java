/*
 * Stand-in for the Azure Notification Hubs client and the hub service behind it (no package is
 * served and the server can't be had). Only the members PushManager calls, plus two static
 * members a test calls to play the hub's side.
 *
 * The hub is the static store: hub name -> registration id -> (push handle, tags). It outlives
 * the app, as the remote hub does. The client keeps its own registration id per hub in the
 * "NotificationHub" preferences file of the app's context. A registration the hub no longer
 * holds is reported with RegistrationGoneException.
 */
package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NotificationHub {

    private static final String PREFERENCES_NAME = "NotificationHub";

    /** The remote hubs: hub name -> registration id -> registration. */
    private static final Map<String, Map<String, Registration>> HUBS = new HashMap<String, Map<String, Registration>>();

    private static class Registration {
        final String pnsHandle;
        final List<String> tags;

        Registration(String pnsHandle, List<String> tags) {
            this.pnsHandle = pnsHandle;
            this.tags = tags;
        }
    }

    private final String hubName;
    private final SharedPreferences local;

    /**
     * The connection string needs Endpoint=sb://..., SharedAccessKeyName and SharedAccessKey.
     */
    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        if (notificationHubPath == null || notificationHubPath.length() == 0) {
            throw new IllegalArgumentException("notificationHubPath");
        }
        Map<String, String> parts = new HashMap<String, String>();
        for (String part : (connectionString == null ? "" : connectionString).split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) parts.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        String endpoint = parts.get("Endpoint");
        if (endpoint == null || !endpoint.startsWith("sb://") || endpoint.length() <= "sb://".length()
                || isEmpty(parts.get("SharedAccessKeyName")) || isEmpty(parts.get("SharedAccessKey"))) {
            throw new IllegalArgumentException("connectionString");
        }
        hubName = notificationHubPath;
        local = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Registers the push handle with the tags: the client's registration is updated while the hub
     * holds it, otherwise a new one is made. Returns the registration id.
     */
    public String register(String pnsHandle, String... tags) throws Exception {
        if (isEmpty(pnsHandle)) {
            throw new IllegalArgumentException("pnsHandle");
        }
        for (String tag : tags) {
            if (isEmpty(tag)) throw new IllegalArgumentException("tag");
        }
        synchronized (HUBS) {
            Map<String, Registration> hub = hub(hubName);
            String registrationId = local.getString(key(), null);
            if (registrationId == null || !hub.containsKey(registrationId)) {
                registrationId = UUID.randomUUID().toString();
            }
            hub.put(registrationId, new Registration(pnsHandle, new ArrayList<String>(Arrays.asList(tags))));
            local.edit().putString(key(), registrationId).commit();
            return registrationId;
        }
    }

    /**
     * Removes the client's registration from the hub and forgets it.
     */
    public void unregister() throws Exception {
        synchronized (HUBS) {
            String registrationId = local.getString(key(), null);
            if (registrationId != null) {
                hub(hubName).remove(registrationId);
                local.edit().remove(key()).commit();
            }
        }
    }

    /**
     * Returns the client's registration id; throws RegistrationGoneException when the hub doesn't hold it.
     */
    public String checkRegistration() throws RegistrationGoneException {
        synchronized (HUBS) {
            String registrationId = local.getString(key(), null);
            if (registrationId == null || !hub(hubName).containsKey(registrationId)) {
                throw new RegistrationGoneException();
            }
            return registrationId;
        }
    }

    /** Hub side, for tests: the tags registered for the push handle, or null when none. */
    public static List<String> registeredTags(String hubName, String pnsHandle) {
        synchronized (HUBS) {
            for (Registration registration : hub(hubName).values()) {
                if (registration.pnsHandle.equals(pnsHandle)) return new ArrayList<String>(registration.tags);
            }
            return null;
        }
    }

    /** Hub side, for tests: drops the registrations of the push handle, as an expired one is. */
    public static boolean dropRegistration(String hubName, String pnsHandle) {
        boolean dropped = false;
        synchronized (HUBS) {
            for (Iterator<Registration> it = hub(hubName).values().iterator(); it.hasNext();) {
                if (it.next().pnsHandle.equals(pnsHandle)) {
                    it.remove();
                    dropped = true;
                }
            }
        }
        return dropped;
    }

    private static Map<String, Registration> hub(String hubName) {
        Map<String, Registration> hub = HUBS.get(hubName);
        if (hub == null) {
            hub = new HashMap<String, Registration>();
            HUBS.put(hubName, hub);
        }
        return hub;
    }

    private String key() {
        return "registrationId-" + hubName;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
