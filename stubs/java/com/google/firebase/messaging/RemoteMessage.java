/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): one received
 * push, read from the extras of the delivering intent (the FCM wire keys: "from",
 * "google.message_id", "collapse_key", "message_type", "google.to", "google.sent_time",
 * "google.ttl", "gcm.notification.title" / "gcm.notification.body"; every other key is data).
 * Not the vendor SDK.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    /** The notification part of a push. */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final Bundle bundle;
    private Map<String, String> data;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    public synchronized Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                        || key.equals("message_type") || key.equals("collapse_key")) {
                    continue;
                }
                Object value = bundle.get(key);
                if (value instanceof String) {
                    map.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    /** Null when the push has no notification part. */
    public synchronized Notification getNotification() {
        if (notification == null) {
            String title = bundle.getString("gcm.notification.title");
            String body = bundle.getString("gcm.notification.body");
            if (title != null || body != null || bundle.containsKey("gcm.n.e")) {
                notification = new Notification(title, body);
            }
        }
        return notification;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getTo() {
        return bundle.getString("google.to");
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    public String getMessageType() {
        return bundle.getString("message_type");
    }

    public String getCollapseKey() {
        return bundle.getString("collapse_key");
    }

    public long getSentTime() {
        Object value = bundle.get("google.sent_time");
        return value == null ? 0L : parseLong(value);
    }

    public int getTtl() {
        Object value = bundle.get("google.ttl");
        return value == null ? 0 : (int) parseLong(value);
    }

    private static long parseLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
