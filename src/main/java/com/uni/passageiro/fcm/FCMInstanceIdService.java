/*
 * Saves each refreshed Firebase instance-ID token locally and sends it, with the stored user id,
 * to the server as a form POST. onTokenRefresh creates the PreferenceHelper if needed, stores the
 * token and starts a new thread that runs sendDeviceTokenToServer. That method makes a blocking
 * OkHttp call and only logs the result. The helper field is written on the callback thread and
 * then read on the worker thread.
 */
package com.uni.passageiro.fcm;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.uni.passageiro.utils.NetworkUtils;
import com.uni.passageiro.utils.PreferenceHelper;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class FCMInstanceIdService extends FirebaseInstanceIdService {
    private String TAG = FCMInstanceIdService.class.getSimpleName();
    private PreferenceHelper preferenceHelper;

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // The helper is created on first use from the application context and reused on later
        // refreshes.
        if (preferenceHelper == null) {
            preferenceHelper = new PreferenceHelper(getApplicationContext());
        }
        final String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Token refreshed");

        // A null or empty token is neither stored nor sent, so any previously stored token stays
        // in place.
        if (!TextUtils.isEmpty(token)) {
            preferenceHelper.putDeviceToken(token);
            // execute() blocks until the server replies, so the request runs on its own thread and
            // not on the thread that called onTokenRefresh.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendDeviceTokenToServer(token);
                }
            }).start();
        }

    }

    private void sendDeviceTokenToServer(String deviceToken) {
        try {
            if (!TextUtils.isEmpty(deviceToken)) {
                String userId = preferenceHelper.getUserId();
                // With no stored user id the token stays only in local preferences; nothing is
                // sent until a later refresh.
                if (!TextUtils.isEmpty(userId)) {

                    FormBody formBody= new FormBody.Builder()
                            .add("deviceToken", deviceToken)
                            .add("userId",userId)
                            .build();

                    Request.Builder request = new Request.Builder().url("https://api.ride.example/user/updatedevicetoken").post(formBody);
                    // Any exception from the synchronous call falls into the catch below, which
                    // only prints the stack trace, so the upload is not retried.
                    Response response = NetworkUtils.getInstance().getOkhttpInstance().newCall(request.build()).execute();
                    if(response != null && response.isSuccessful()){
                        Log.d(TAG,"Device update from server response : "+response.body().string());
                    }else{
                        Log.d(TAG,"Device updated request unsuccess "+response.body().string());
                    }
                }else{
                    Log.d(TAG,"Empty user id ");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
