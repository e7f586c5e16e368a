package com.uni.passageiro.utils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the one OkHttpClient of the app. When the system property "api.host" is set (for example
 * http://127.0.0.1:8080), every request goes to that scheme, host and port instead, with its path
 * and query kept.
 */
public class NetworkUtils {
    private static NetworkUtils instance;
    private final OkHttpClient okHttpClient;

    private NetworkUtils() {
        okHttpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // Read on every request, so setting or clearing the property takes effect without
                // a new client.
                String apiHost = System.getProperty("api.host");
                if (apiHost != null && !apiHost.isEmpty()) {
                    // A value that is not a valid http or https URL makes HttpUrl.get throw.
                    HttpUrl host = HttpUrl.get(apiHost);
                    request = request.newBuilder().url(request.url().newBuilder()
                            .scheme(host.scheme()).host(host.host()).port(host.port()).build()).build();
                }
                return chain.proceed(request);
            }
        }).build();
    }

    /**
     * synchronized so two threads cannot each build a client.
     */
    public static synchronized NetworkUtils getInstance() {
        if (instance == null) {
            instance = new NetworkUtils();
        }
        return instance;
    }

    public OkHttpClient getOkhttpInstance() {
        return okHttpClient;
    }
}
