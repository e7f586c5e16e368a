/*
 * Runs the app's HTTP and geocoding calls on background threads and delivers each outcome back
 * through a Handler. Each public method, after any input check, starts a new Thread that blocks on
 * the work, then posts onRequestSuccess or onRequestError of the caller's RequestListener to the
 * Handler built in the constructor. Most methods send through the OkHttp client from NetworkUtils
 * and parse the body with Gson, or with ParseContent in updateProvidersLocation. For the HTTP
 * calls a reply counts as success only with status 200 and a body; other statuses pass their code
 * to onRequestError, while thrown exceptions pass 0. getResponseCode, closeConnection and
 * constructRequestBody are the shared helpers the request methods use.
 */
package com.uni.passageiro.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.uni.passageiro.models.ChatsResponse;
import com.uni.passageiro.models.DistanceMatrix;
import com.uni.passageiro.models.DriverLocation;
import com.uni.passageiro.models.SmsVerifyResponse;
import com.uni.passageiro.models.autocompleteaddress.Autocomplete;
import com.uni.passageiro.models.gaddress.GAddress;
import com.uni.passageiro.parse.ParseContent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Each instance keeps its own Handler and ParseContent, so callbacks go to the thread that built
 * that instance; every call runs on a fresh thread and keeps no request state in the object.
 */
public class NetworkRequester {
    private String TAG = NetworkRequester.class.getSimpleName();
    /**
     * Activity passed to the constructor; only getAddressFromLocation reads it, to build a
     * Geocoder.
     */
    private Context mContext;
    /**
     * Bound to the Looper of the constructing thread; every callback is posted here so listeners
     * never run on the worker threads.
     */
    private Handler handler;
    /**
     * One Gson instance is shared by all worker threads this object starts; Gson is safe for
     * concurrent use once built.
     */
    private Gson gson;
    /**
     * Used only by updateProvidersLocation, to check the reply's success flag and to build the
     * list of drivers.
     */
    private ParseContent parseContent;

    /**
     * Must run on a thread with a Looper, usually the main thread, because new Handler() binds to
     * the current thread's Looper and throws otherwise; that thread then receives every listener
     * callback.
     */
    public NetworkRequester(FragmentActivity activity) {
        super();
        parseContent = new ParseContent(activity);
        gson = new Gson();
        mContext = activity;
        handler = new Handler();
    }

    /**
     * POSTs body as a form to url and hands the reply, parsed into a DriverLocation, to
     * onRequestSuccess. A null map throws inside the try and arrives as an error with code 0.
     */
    public void getDriverLocation(final String url, final HashMap<String,String> body, final RequestListener requestListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG,"getDriverLocation url : " + url);
                    NetworkUtils networkUtils = NetworkUtils.getInstance();
                    Request request = new Request.Builder().url(url)
                            .post(constructRequestBody(body)).build();
                    // execute() blocks until the reply arrives, which is why the call runs on its
                    // own thread rather than the caller's.
                    final Response response = networkUtils.getOkhttpInstance().newCall(request).execute();
                    // Only status 200 is accepted: isSuccessful() alone would also pass 201 or
                    // 204, but those take the error branch and report their status, for example a
                    // 204 reply gives onRequestError with code 204.
                    if (response != null && response.isSuccessful() && response.code() == 200
                            && response.body() !=null) {
                        // string() reads the whole body into memory and can be read only once, so
                        // it is stored before logging and parsing.
                        String stringResponse = response.body().string();

                        Log.d(TAG, "getDriverLocation Request reqponse : " + stringResponse);

                        // Gson returns null for an empty body, and that null is passed on to
                        // onRequestSuccess as it is.
                        final DriverLocation driver = gson.fromJson(stringResponse, DriverLocation.class);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestListener.onRequestSuccess(driver);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // getResponseCode turns a null response into 0, so the listener
                                // gets the real HTTP status whenever a response exists.
                                requestListener.onRequestError(new IllegalArgumentException("Null or unsuccess response"), getResponseCode(response));
                            }
                        });
                    }
                    // Runs only when no exception was thrown. An IOException raised while reading
                    // the body, or a body that does not parse, skips it.
                    closeConnection(response);
                }catch (final Exception e) {
                    e.printStackTrace();
                    // The error is posted, and the posted task posts it again, so onRequestError
                    // runs one Looper pass later than a single post would; 0 stands for no HTTP
                    // status.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestListener.onRequestError(e, 0/*Failed to connect*/);
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reverse-geocodes latlng through the Google Geocoding web service and passes the first
     * result's formatted address to onRequestSuccess. When the reply parses but
     * isResultAvailable() is false, or Gson gives null, neither callback is called.
     */
    public void getAddressFromLocationGApi(final LatLng latlng, final RequestListener<String> requestListener) {
        // A null position is rejected on the caller's thread, synchronously, with code 0, since no
        // request is made.
        if(latlng == null){
            requestListener.onRequestError(new IllegalArgumentException("Invalid Input"), 0);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Coordinates use Java's default double formatting, for example latitude
                    // -23.55 and longitude -46.63 give latlng=-23.55,-46.63; digits, dots, commas
                    // and minus signs need no encoding.
                    String placesSearchStr = "https://maps.googleapis.com/maps/api/geocode/json?latlng="
                            + latlng.latitude + "," + latlng.longitude
                      +  "&key=YOUR_GOOGLE_API_KEY";

                    NetworkUtils networkUtils = NetworkUtils.getInstance();
                    // No method is set on the builder, so this is a GET.
                    Request request = new Request.Builder().url(placesSearchStr).build();
                    final Response response = networkUtils.getOkhttpInstance().newCall(request).execute();
                    if (response != null && response.isSuccessful() && response.code() == 200
                            && response.body() !=null) {
                        String stringResponse = response.body().string();

                        Log.d(TAG, "checkStatus Request reqponse : " + stringResponse);

                        final GAddress requestDetail = gson.fromJson(stringResponse, GAddress.class);

                        if (requestDetail != null &&
                                requestDetail.isResultAvailable()) {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                        // get(0) is guarded by isResultAvailable() above.
                                        requestListener.onRequestSuccess(requestDetail.getResults().get(0).getFormattedAddress());
                                }
                            });

                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestListener.onRequestError(new IllegalArgumentException("Null or unsuccess response"), getResponseCode(response));
                            }
                        });
                    }
                    closeConnection(response);
                }catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestListener.onRequestError(e, 0/*Failed to connect*/);
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reverse-geocodes latLng with the platform Geocoder instead of the web service and passes one
     * cleaned address string to onRequestSuccess. A null latLng throws inside the try and reaches
     * onRequestError with code 0; an empty or null address list produces no callback.
     */
    public void getAddressFromLocation(final LatLng latLng, final RequestListener<String> requestListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Geocoder geoCoder = new Geocoder(mContext);
                String strAddress = null;
                try {
                    // getFromLocation does blocking I/O and can throw IOException, which is
                    // reported with code 0; asking for 1 result keeps only the first match.
                    List<Address> addresses = geoCoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        StringBuilder strReturnedAddress = new StringBuilder();

                        if(address.getAddressLine(0) != null){
                            // When getMaxAddressLineIndex() is above 0, the lines at indices 0
                            // through max are joined with newlines, then a comma and the country
                            // name are added. For example, with max 1 you get
                            // "line0\nline1\n,Country".
                            if (address.getMaxAddressLineIndex() > 0) {
                                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                    strReturnedAddress.append(address.getAddressLine(i)).append("\n");
                                }
                                strReturnedAddress.append(",");
                                strReturnedAddress.append(address.getCountryName());
                            }else {
                                strReturnedAddress.append(address.getAddressLine(0));
                            }
                        }

                        // The order of the replacements matters: ",null" goes first so a missing
                        // country drops its comma too. With country name null, StringBuilder
                        // appends the text "null", so "line0\nline1\n,null" becomes
                        // "line0\nline1\n"; removing "null" first would leave a trailing comma.
                        // "Unnamed" is removed anywhere, so "Unnamed Road" becomes " Road".
                        strAddress = strReturnedAddress.toString().replace(",null","");
                        strAddress = strAddress.replace("Unnamed","");
                        strAddress = strAddress.replace("null","");

                        final String finalStrAddress = strAddress;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestListener.onRequestSuccess(finalStrAddress);
                            }
                        });

                    }
                } catch (final Exception e) {
                        // Here the error is posted once, with code 0 since there is no HTTP status
                        // for a Geocoder call.
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestListener.onRequestError(e, 0/*Failed to connect*/);
                            }
                        });
                }
            }
        }).start();
    }

    /**
     * POSTs body as a form to url and, when ParseContent judges the reply a success, passes the
     * list from parseNearestDrivers to onRequestSuccess; otherwise onRequestSuccess gets null
     * rather than an error, so listeners must handle a null list.
     */
    public void updateProvidersLocation(final String url, final HashMap<String,String> body, final RequestListener requestListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG,"updateProvidersLocation url : " + url);
                    NetworkUtils networkUtils = NetworkUtils.getInstance();
                    Request request = new Request.Builder().url(url)
                    .post(constructRequestBody(body)).build();
                    final Response response = networkUtils.getOkhttpInstance().newCall(request).execute();
                    if (response != null && response.isSuccessful() && response.code() == 200
                            && response.body() !=null) {
                        String stringResponse = response.body().string();

                        Log.d(TAG, "updateProvidersLocation Request reqponse : " + stringResponse);

                        final ArrayList driver;

                        // isSuccess inspects the reply text itself, so an HTTP 200 reply can still
                        // take the null branch below.
                        if(parseContent.isSuccess(stringResponse)){
                            driver = parseContent.parseNearestDrivers(stringResponse);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestListener.onRequestSuccess(driver);
                                }
                            });

                        }else {
                            // No success in the reply gives null as the result.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestListener.onRequestSuccess(null);
                                }
                            });
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The message carries the status when a response exists, for
                                // example "Null or unsuccess response 500" with code 500; without
                                // one the code is 0.
                                if(response != null) {
                                    requestListener.onRequestError(new IllegalArgumentException("Null or unsuccess response " + response.code()), getResponseCode(response));
                                }else {
                                    requestListener.onRequestError(new IllegalArgumentException("Null or unsuccess response "), getResponseCode(response));
                                }
                            }
                        });
                    }
                    closeConnection(response);
                }catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestListener.onRequestError(e, 0);
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Asks the Places Autocomplete web service for predictions matching searchText, biased toward
     * currentLocation when one is given, and passes the parsed Autocomplete to onRequestSuccess.
     */
    public void searchAddress(final String searchText, final Location currentLocation, final RequestListener<Autocomplete> requestListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder placesSearchStr = new StringBuilder("https://maps.googleapis.com/maps/api/place/autocomplete/json");
                    placesSearchStr.append("?sensor=false&key=YOUR_GOOGLE_API_KEY");
                    // The location bias is added only for a non-null currentLocation, formatted as
                    // lat,lng, for example &location=-23.55,-46.63; radius 10000 is appended
                    // either way.
                    if(currentLocation != null){
                        placesSearchStr.append("&location=");
                        placesSearchStr.append(currentLocation.getLatitude()).append(",")
                                .append(currentLocation.getLongitude());
                    }
                    placesSearchStr.append("&radius=10000");
                    // searchText is URL-encoded as UTF-8, so spaces and non-ASCII text are safe in
                    // the query. A null searchText throws, and that error goes to the listener.
                    placesSearchStr.append("&input=" + URLEncoder.encode(searchText, "utf8"));

                    String placesSearchStrUrl = placesSearchStr.toString();

                    System.out.println("Search address url " + placesSearchStrUrl);
                    NetworkUtils networkUtils = NetworkUtils.getInstance();
                    // No method is set, so the autocomplete query is sent as a GET with all
                    // parameters in the URL.
                    Request request = new Request.Builder().url(placesSearchStrUrl).build();
                    final Response response = networkUtils.getOkhttpInstance().newCall(request).execute();
                    if (response != null && response.isSuccessful() && response.code() == 200
                            && response.body() != null) {
                        String stringResponse = response.body().string();

                        final Autocomplete requestDetail = gson.fromJson(stringResponse,
                                Autocomplete.class);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestListener.onRequestSuccess(requestDetail);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestListener.onRequestError(
                                        new IllegalArgumentException(
                                                "Null or unsuccess response"),
                                        getResponseCode(response));
                            }
                        });
                    }
                    closeConnection(response);
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestListener.onRequestError(e, 0/*Failed to connect*/);
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * GETs the caller-built url exactly as given, with no encoding added here, and passes the
     * reply parsed as a DistanceMatrix to onRequestSuccess.
     */
    public void getDurationAndDistance(final String url, final RequestListener requestListener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG,"getDurationAndDistance url : " + url);
                    NetworkUtils networkUtils = NetworkUtils.getInstance();
                    Request request = new Request.Builder().url(url).build();
                    final Response response = networkUtils.getOkhttpInstance().newCall(request).execute();
                    if (response != null && response.isSuccessful() && response.code() == 200
                            && response.body() !=null) {
                        String stringResponse = response.body().string();

                        final DistanceMatrix requestDetail = gson.fromJson(stringResponse, DistanceMatrix.class);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestListener.onRequestSuccess(requestDetail);
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestListener.onRequestError(new IllegalArgumentException("Null or unsuccess response"), getResponseCode(response));
                            }
                        });
                    }
                    closeConnection(response);
                }catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestListener.onRequestError(e, 0/*Failed to connect*/);
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * POSTs a JSON object holding request_id to the fixed chat endpoint and passes the reply
     * parsed as ChatsResponse to onRequestSuccess.
     */
    public void getChats(final int requestid, final RequestListener requestListener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "https://api.ride.example/user/chat";
                    JSONObject jsonObject  = new JSONObject();
                    // JSONObject.put can throw JSONException; it is caught below like any other
                    // failure and reported with code 0.
                    jsonObject.put("request_id", requestid);

                    NetworkUtils networkUtils = NetworkUtils.getInstance();
                    // OkHttp encodes the JSON string as UTF-8 when the media type names no
                    // charset, as here.
                    Request request = new Request.Builder().url(url)
                            .post(RequestBody.create(MediaType.parse("application/json"), jsonObject.toString()))
                            .build();
                    final Response response = networkUtils.getOkhttpInstance().newCall(request).execute();
                    if (response != null && response.isSuccessful() && response.code() == 200
                            && response.body() !=null) {
                        String stringResponse = response.body().string();

                        Log.d(TAG, "getChats reqponse : " + stringResponse);

                        final ChatsResponse chats = gson.fromJson(stringResponse, ChatsResponse.class);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestListener.onRequestSuccess(chats);
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestListener.onRequestError(new IllegalArgumentException("Null or unsuccess response"), getResponseCode(response));
                            }
                        });
                    }
                    closeConnection(response);
                }catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestListener.onRequestError(e, 0/*Failed to connect*/);
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * POSTs user_id, verification_code and user_type to the SMS verification endpoint and passes
     * the reply parsed as SmsVerifyResponse to onRequestSuccess. Whether the code matched lies
     * inside that object; the error callback covers only transport failures, null replies and
     * non-200 statuses.
     */
    public void verifySms(final int userId, final int verificationCode, final RequestListener requestListener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "https://api.ride.example/verifysms";
                    JSONObject jsonObject  = new JSONObject();
                    jsonObject.put("user_id", userId);
                    jsonObject.put("verification_code", verificationCode);
                    // user_type goes as the string "1", not a number; resendVerificationCode sends
                    // the same value.
                    jsonObject.put("user_type", "1");

                    NetworkUtils networkUtils = NetworkUtils.getInstance();
                    Request request = new Request.Builder().url(url)
                            .post(RequestBody.create(MediaType.parse("application/json"), jsonObject.toString()))
                            .build();
                    final Response response = networkUtils.getOkhttpInstance().newCall(request).execute();
                    if (response != null && response.isSuccessful() && response.code() == 200
                            && response.body() !=null) {
                        String stringResponse = response.body().string();

                        final SmsVerifyResponse res = gson.fromJson(stringResponse, SmsVerifyResponse.class);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestListener.onRequestSuccess(res);
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestListener.onRequestError(new IllegalArgumentException("Null or unsuccess response"), getResponseCode(response));
                            }
                        });
                    }
                    closeConnection(response);
                }catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestListener.onRequestError(e, 0/*Failed to connect*/);
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * POSTs user_id and user_type to the resend endpoint; the reply is parsed into the same
     * SmsVerifyResponse type that verifySms uses.
     */
    public void resendVerificationCode(final int userId, final RequestListener requestListener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "https://api.ride.example/resend_sms_verification_code";
                    JSONObject jsonObject  = new JSONObject();
                    jsonObject.put("user_id", userId);
                    jsonObject.put("user_type", "1");

                    NetworkUtils networkUtils = NetworkUtils.getInstance();
                    Request request = new Request.Builder().url(url)
                            .post(RequestBody.create(MediaType.parse("application/json"), jsonObject.toString()))
                            .build();
                    final Response response = networkUtils.getOkhttpInstance().newCall(request).execute();
                    if (response != null && response.isSuccessful() && response.code() == 200
                            && response.body() !=null) {
                        String stringResponse = response.body().string();

                        final SmsVerifyResponse res = gson.fromJson(stringResponse, SmsVerifyResponse.class);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestListener.onRequestSuccess(res);
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestListener.onRequestError(new IllegalArgumentException("Null or unsuccess response"), getResponseCode(response));
                            }
                        });
                    }
                    closeConnection(response);
                }catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestListener.onRequestError(e, 0/*Failed to connect*/);
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * POSTs one chat message as JSON and passes the raw reply body string, unparsed, to
     * onRequestSuccess. passengerId is sent as a JSON string while driverId and requestId go as
     * numbers; sentDateTime is sent as given.
     */
    public void sendChatMessage(final String message, final String sentDateTime, final int driverId,
                                final String passengerId, final int requestId,
                                final RequestListener requestListener){
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    String url = "https://api.ride.example/user/chat/driver";
                    JSONObject jsonObject  = new JSONObject();
                    // With the platform org.json, put with a null value removes the key, so a null
                    // message or sentDateTime is left out of the JSON.
                    jsonObject.put("message", message);
                    jsonObject.put("driver_id", driverId);
                    jsonObject.put("passenger_id", passengerId);
                    jsonObject.put("request_id", requestId);
                    jsonObject.put("message_time", sentDateTime);

                    NetworkUtils networkUtils = NetworkUtils.getInstance();
                    Request request = new Request.Builder().url(url)
                            .post(RequestBody.create(MediaType.parse("application/json"), jsonObject.toString()))
                            .build();
                    final Response response = networkUtils.getOkhttpInstance().newCall(request).execute();
                    if (response != null && response.isSuccessful() && response.code() == 200
                            && response.body() !=null) {
                        // Read here, on the worker thread, because string() does I/O; only the
                        // finished String crosses to the Handler.
                        final String output = response.body().string();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestListener.onRequestSuccess(output);
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestListener.onRequestError(new IllegalArgumentException("Null or unsuccess response"), getResponseCode(response));
                            }
                        });
                    }
                    closeConnection(response);
                }catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestListener.onRequestError(e, 0/*Failed to connect*/);
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Maps a missing response to 0, the same code the catch blocks use, so 0 means no HTTP status
     * was received while any other value is the real status, for example 404.
     */
    private int getResponseCode(Response response){
        if(response == null){
            return 0;
        }else {
            return response.code();
        }
    }

    /**
     * Closing releases the body and returns the connection to OkHttp's pool; a failure while
     * closing is only printed, since the callback has already been posted by then.
     */
    private void closeConnection(Response response){
        if(response == null){
            return;
        }else {
            try {
                response.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Callbacks arrive on the Handler's thread. Each request calls one of the two methods, except
     * in the no-result cases of the two address lookups; responseCode is the HTTP status, or 0
     * when none exists.
     */
    public interface RequestListener<T> {
        void onRequestSuccess(T t);
        void onRequestError(Throwable error, int responseCode);
    }

    /**
     * Turns the map into an application/x-www-form-urlencoded body, one field per key, with OkHttp
     * doing the percent-encoding. Field order follows the HashMap's iteration, not insertion
     * order, and an empty map gives an empty body.
     */
    private RequestBody constructRequestBody(HashMap<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        Iterator<String> iterator = params.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            builder.add(key, params.get(key));
        }
        return builder.build();
    }
}
