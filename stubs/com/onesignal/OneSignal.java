/*
 * Stand-in for the OneSignal push SDK (stubs/, see README). Its push server can't be had here: this
 * one keeps the tags that it was sent, merged as the service does (a new value replaces the old, an
 * empty value deletes the tag), and the subscription, and logs each call under the tag "OneSignal".
 */
package com.onesignal;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class OneSignal {
    private static final String TAG = "OneSignal";
    private static final JSONObject tags = new JSONObject();
    private static boolean subscribed = true;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static synchronized void sendTags(JSONObject keyValues) {
        try {
            for (Iterator<String> keys = keyValues.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String value = keyValues.getString(key);
                if (value.isEmpty()) {
                    tags.remove(key);
                } else {
                    tags.put(key, value);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "sendTags", e);
        }
        Log.d(TAG, "tags " + tags);
    }

    public static synchronized void setSubscription(boolean enable) {
        subscribed = enable;
        Log.d(TAG, "subscription " + subscribed);
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public void init() {
            Log.d(TAG, "init " + context.getPackageName());
        }
    }
}
