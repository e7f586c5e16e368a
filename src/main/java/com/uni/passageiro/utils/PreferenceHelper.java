/*
 * Wraps the private "UNI" preferences holding the signed-in user id, the device token and the
 * current request id. Every instance over the same application reads the same file, so a value
 * written through one is seen by all.
 */
package com.uni.passageiro.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    private static final String PREF_NAME = "UNI";
    private static final String USER_ID = "user_id";
    private static final String DEVICE_TOKEN = "device_token";
    private static final String REQUEST_ID = "request_id";
    private SharedPreferences app_prefs;

    public PreferenceHelper(Context context) {
        app_prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getUserId() {
        return app_prefs.getString(USER_ID, null);
    }

    public void putUserId(String userId) {
        // apply updates the in-memory copy at once and writes to disk later, so an immediate
        // getUserId already sees the new value. Passing null removes the key, which is how the
        // tests sign out.
        app_prefs.edit().putString(USER_ID, userId).apply();
    }

    public String getDeviceToken() {
        return app_prefs.getString(DEVICE_TOKEN, null);
    }

    public void putDeviceToken(String deviceToken) {
        app_prefs.edit().putString(DEVICE_TOKEN, deviceToken).apply();
    }

    public int getRequestId() {
        // 0 means no request id has been stored yet.
        return app_prefs.getInt(REQUEST_ID, 0);
    }

    public void putRequestId(int requestId) {
        app_prefs.edit().putInt(REQUEST_ID, requestId).apply();
    }
}
