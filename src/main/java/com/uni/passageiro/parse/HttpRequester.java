/*
 * Each construction starts exactly one request at once. A new thread builds the form body and
 * posts it through the shared NetworkUtils client. The outcome is then posted to a main-looper
 * Handler so the listener may touch views.
 */
package com.uni.passageiro.parse;

import android.os.Handler;
import android.os.Looper;

import com.uni.passageiro.utils.NetworkUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a form on a background thread and hands the reply's body, or null when no reply came, to
 * the listener on the main thread together with the service code.
 */
public class HttpRequester {

    public HttpRequester(final String url, final Map<String, String> form, final int serviceCode,
                         final AsyncTaskCompleteListener listener) {
        // Created before the thread starts and bound to the main looper whatever thread constructs
        // the requester.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                FormBody.Builder body = new FormBody.Builder();
                for (Map.Entry<String, String> field : form.entrySet()) {
                    // A key whose value is null is left out of the body entirely.
                    if (field.getValue() != null) {
                        body.add(field.getKey(), field.getValue());
                    }
                }
                Request request = new Request.Builder().url(url).post(body.build()).build();
                String reply = null;
                try (Response response = NetworkUtils.getInstance().getOkhttpInstance().newCall(request).execute()) {
                    // Any HTTP status, errors included, yields its body. Only an IOException
                    // leaves reply null. The try-with-resources closes the response after the body
                    // is read.
                    reply = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A final copy is needed because the inner Runnable cannot capture the reassigned
                // reply.
                final String result = reply;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTaskCompleted(result, serviceCode);
                    }
                });
            }
        }).start();
    }
}
