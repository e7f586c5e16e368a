package com.uni.passageiro.parse;

import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.uni.passageiro.models.DriverLocation;
import com.uni.passageiro.utils.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the ride backend's replies: {"success": true|false, ...}.
 */
public class ParseContent {
    private FragmentActivity activity;
    private Gson gson = new Gson();

    public ParseContent(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * The reply's "success" flag; false when the reply is not JSON.
     */
    public boolean isSuccess(String response) {
        try {
            // Missing or non-boolean "success" gives false.
            return new JSONObject(response).optBoolean("success");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The reply's "drivers" array, nearest first as the server sends it.
     */
    public ArrayList<DriverLocation> parseNearestDrivers(String response) {
        try {
            // A reply without a "drivers" array throws here and yields an empty list.
            String drivers = new JSONObject(response).getJSONArray("drivers").toString();
            return gson.fromJson(drivers, new TypeToken<ArrayList<DriverLocation>>() {
            }.getType());
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Stores the "user_id" of a successful sign-in or registration reply; returns whether it was
     * one.
     */
    public boolean saveUserId(String response) {
        // A failed reply never touches the stored user id.
        if (!isSuccess(response)) {
            return false;
        }
        try {
            // getString also accepts a number, so "user_id":12 is stored as "12".
            new PreferenceHelper(activity).putUserId(new JSONObject(response).getString("user_id"));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The reply's "error" text, or null when it has none or is not JSON.
     */
    public String getErrorMessage(String response) {
        try {
            // The null fallback is what callers check to fall back to their own message.
            return new JSONObject(response).optString("error", null);
        } catch (JSONException e) {
            return null;
        }
    }
}
