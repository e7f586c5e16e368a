/*
 * Exercises each NetworkRequester call against the MockWebServer from ServerTestBase. A test
 * queues a reply or an error status, or shuts the server down, then issues the request through
 * call(). call() blocks until the Result listener records a callback and asserts that the callback
 * ran on the main thread; the test then reads the request the server recorded and the parsed
 * value. The expectations pin down the error convention: an HTTP error status arrives as
 * onRequestError with that status, while an unparsable body or a failed connection arrives with
 * code 0. Absolute https URLs naming other hosts are passed in, yet the requests land on the mock
 * server, so these tests rely on the requester sending them to the api.host address.
 */
package com.uni.passageiro.utils;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.uni.passageiro.ServerTestBase;
import com.uni.passageiro.models.ChatsResponse;
import com.uni.passageiro.models.DistanceMatrix;
import com.uni.passageiro.models.DriverLocation;
import com.uni.passageiro.models.SmsVerifyResponse;
import com.uni.passageiro.models.autocompleteaddress.Autocomplete;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequesterTest extends ServerTestBase {
    private NetworkRequester requester;

    /** Records the one callback of a request and the thread it came on. */
    static class Result implements NetworkRequester.RequestListener<Object> {
        Object value;
        /**
         * Starting at -1 lets a success that carries a null value (value null, code still -1) be
         * told apart from an error reported with code 0; a non-null thread marks that some
         * callback ran.
         */
        int code = -1;
        Thread thread;

        @Override
        public void onRequestSuccess(Object value) {
            this.value = value;
            thread = Thread.currentThread();
        }

        @Override
        public void onRequestError(Throwable error, int code) {
            this.code = code;
            thread = Thread.currentThread();
        }
    }

    /** The addresses that the platform Geocoder finds, whatever the position; with none, it fails. */
    @Implements(Geocoder.class)
    public static class ShadowFoundGeocoder {
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (addresses == null) {
                throw new IOException("Service not Available");
            }
            return addresses;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh requester bound to a fully set-up FragmentActivity.
        requester = new NetworkRequester(Robolectric.buildActivity(FragmentActivity.class).setup().get());
    }

    private Result call(Consumer<Result> request) throws InterruptedException {
        Result result = new Result();
        request.accept(result);
        // waitFor idles the main looper while it waits, and the callback is expected to arrive
        // there; the thread check fails if the listener was called directly from a worker thread.
        waitFor(() -> result.thread != null);
        assertSame("callback on the main thread", Looper.getMainLooper().getThread(), result.thread);
        return result;
    }

    private void reply(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    private void fail(int code) {
        // Only a status code is set, with an empty body.
        server.enqueue(new MockResponse().setResponseCode(code));
    }

    private HashMap<String, String> form(String key, String value) {
        HashMap<String, String> form = new HashMap<>();
        form.put(key, value);
        return form;
    }

    @Test
    public void getDriverLocationPostsTheFormAndParsesTheDriver() throws Exception {
        reply("{\"id\":3,\"latitude\":-23.5874,\"longitude\":-46.6576}");
        DriverLocation driver = (DriverLocation) call(r -> requester.getDriverLocation(
                "https://api.ride.example/user/driver/location", form("driver_id", "3"), r)).value;

        RecordedRequest request = server.takeRequest();
        // Location calls POST a form-encoded body, so the single field arrives as driver_id=3.
        assertEquals("POST /user/driver/location", request.getMethod() + " " + request.getPath());
        assertEquals("driver_id=3", request.getBody().readUtf8());
        assertEquals(3, driver.id);
        assertEquals(-46.6576, driver.longitude, 0);

        // The status here is 200, so code 0 comes from the body not parsing as JSON, not from the
        // HTTP layer.
        reply("<html>");
        assertEquals(0, call(r -> requester.getDriverLocation(
                "https://api.ride.example/user/driver/location", form("driver_id", "3"), r)).code);

        // A 404 status is passed through unchanged as the error code.
        fail(404);
        assertEquals(404, call(r -> requester.getDriverLocation(
                "https://api.ride.example/user/driver/location", form("driver_id", "9"), r)).code);
    }

    @Test
    public void updateProvidersLocationGivesTheNearestDriversOrNull() throws Exception {
        String url = "https://api.ride.example/user/nearest_drivers";
        // The second driver has only an id, yet both entries parse, so missing coordinates do not
        // drop a driver from the list.
        reply("{\"success\":true,\"drivers\":[{\"id\":1,\"latitude\":1,\"longitude\":2},{\"id\":2}]}");
        ArrayList<?> drivers = (ArrayList<?>) call(r -> requester.updateProvidersLocation(url, form("radius", "3"), r)).value;
        assertEquals("radius=3", server.takeRequest().getBody().readUtf8());
        assertEquals(2, drivers.size());
        assertEquals(1, ((DriverLocation) drivers.get(0)).id);

        reply("{\"success\":false,\"error\":\"Nenhum motorista por perto\"}");
        // A success flag of false is not treated as an error: the listener gets onRequestSuccess
        // with null, and code stays at -1.
        Result none = call(r -> requester.updateProvidersLocation(url, form("radius", "3"), r));
        assertNull(none.value);
        assertEquals(-1, none.code);

        fail(500);
        assertEquals(500, call(r -> requester.updateProvidersLocation(url, form("radius", "3"), r)).code);
    }

    @Test
    public void getAddressFromLocationGApiGivesTheFirstFormattedAddress() throws Exception {
        reply("{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"Praça da Sé, São Paulo\"},"
                + "{\"formatted_address\":\"Sé\"}]}");
        // The raw RequestListener cast lets Result, typed for Object, be passed where the method
        // declares another type argument; it compiles with an unchecked warning.
        Object address = call(r -> requester.getAddressFromLocationGApi(new LatLng(-23.5505, -46.6333), (NetworkRequester.RequestListener) r)).value;

        // Of the two results, only the first formatted_address is handed back.
        assertEquals("Praça da Sé, São Paulo", address);
        RecordedRequest request = server.takeRequest();
        assertEquals("/maps/api/geocode/json", request.getRequestUrl().encodedPath());
        // The LatLng is sent as latitude and longitude joined by a comma, in that order.
        assertEquals("-23.5505,-46.6333", request.getRequestUrl().queryParameter("latlng"));

        // A null position is reported as code 0 even though no reply is queued for it; the 503
        // queued next serves the following call.
        assertEquals(0, call(r -> requester.getAddressFromLocationGApi(null, (NetworkRequester.RequestListener) r)).code);
        fail(503);
        assertEquals(503, call(r -> requester.getAddressFromLocationGApi(new LatLng(1, 2), (NetworkRequester.RequestListener) r)).code);
    }

    @Test
    @Config(shadows = ShadowFoundGeocoder.class)
    public void getAddressFromLocationJoinsEveryAddressLine() throws Exception {
        Address address = new Address(Locale.ROOT);
        address.setAddressLine(0, "Avenida Paulista, 1578");
        address.setAddressLine(1, "Bela Vista");
        address.setCountryName("Brasil");
        ShadowFoundGeocoder.addresses = Arrays.asList(address);

        Object text = call(r -> requester.getAddressFromLocation(new LatLng(-23.56, -46.65), (NetworkRequester.RequestListener) r)).value;

        // Each address line is followed by a newline, then a comma and the country name are
        // appended. So "Avenida Paulista, 1578" and "Bela Vista" with "Brasil" yield the string
        // asserted here.
        assertEquals("Avenida Paulista, 1578\nBela Vista\n,Brasil", text);

        // With no list the shadow throws IOException, which the requester reports as code 0.
        ShadowFoundGeocoder.addresses = null;
        assertEquals(0, call(r -> requester.getAddressFromLocation(new LatLng(-23.56, -46.65), (NetworkRequester.RequestListener) r)).code);
    }

    @Test
    public void searchAddressSendsInputAndLocationAndParsesPredictions() throws Exception {
        reply("{\"status\":\"OK\",\"predictions\":[{\"description\":\"Praça da Sé\",\"place_id\":\"place-2\"}]}");
        Location here = new Location("gps");
        here.setLatitude(-23.55);
        here.setLongitude(-46.63);
        Autocomplete found = (Autocomplete) call(r -> requester.searchAddress("praça sé", here, (NetworkRequester.RequestListener) r)).value;

        RecordedRequest request = server.takeRequest();
        assertEquals("/maps/api/place/autocomplete/json", request.getRequestUrl().encodedPath());
        // The input reaches the server decoded, with its space and accent intact, and the Location
        // goes out as latitude and longitude joined by a comma.
        assertEquals("praça sé", request.getRequestUrl().queryParameter("input"));
        assertEquals("-23.55,-46.63", request.getRequestUrl().queryParameter("location"));
        assertEquals("place-2", found.predictions.get(0).place_id);

        reply("<html>");
        // A null location is accepted; the non-JSON body again gives code 0.
        assertEquals(0, call(r -> requester.searchAddress("sé", null, (NetworkRequester.RequestListener) r)).code);

        fail(500);
        assertEquals(500, call(r -> requester.searchAddress("sé", null, (NetworkRequester.RequestListener) r)).code);
    }

    @Test
    public void getDurationAndDistanceParsesTheMatrixOrGivesZeroWithNoReply() throws Exception {
        String url = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=1,2&destinations=3,4";
        reply("{\"status\":\"OK\",\"rows\":[{\"elements\":[{\"status\":\"OK\",\"distance\":{\"text\":\"2.6 km\",\"value\":2603},"
                + "\"duration\":{\"text\":\"5 min\",\"value\":312}}]}]}");
        DistanceMatrix matrix = (DistanceMatrix) call(r -> requester.getDurationAndDistance(url, r)).value;

        // The URL's path and query reach the mock server exactly as given; only the host differs.
        assertEquals("/maps/api/distancematrix/json?origins=1,2&destinations=3,4", server.takeRequest().getPath());
        // distance.value is in metres (2603), while text holds the display form.
        assertEquals(2603, matrix.rows.get(0).elements.get(0).distance.value);
        assertEquals("5 min", matrix.rows.get(0).elements.get(0).duration.text);

        reply("<html>");
        assertEquals(0, call(r -> requester.getDurationAndDistance(url, r)).code);

        server.shutdown();
        // After shutdown the connection fails, and this is also reported as code 0, the same as a
        // bad body.
        assertEquals(0, call(r -> requester.getDurationAndDistance(url, r)).code);
    }

    @Test
    public void getChatsPostsTheRequestIdAndParsesTheChats() throws Exception {
        reply("{\"status\":true,\"data\":[{\"sender\":12,\"receiver\":7,\"message\":\"Oi\",\"message_time\":\"2026-12-12 10:00:00\"}]}");
        ChatsResponse chats = (ChatsResponse) call(r -> requester.getChats(5, r)).value;

        RecordedRequest request = server.takeRequest();
        assertEquals("/user/chat", request.getPath());
        // Chat and SMS calls send a JSON body instead of a form, so the body is parsed with
        // JSONObject.
        assertEquals(5, new JSONObject(request.getBody().readUtf8()).getInt("request_id"));
        assertTrue(chats.status);
        assertEquals("Oi", chats.data.get(0).message);
        assertEquals(7, chats.data.get(0).receiver);

        fail(500);
        assertEquals(500, call(r -> requester.getChats(5, r)).code);
    }

    @Test
    public void verifySmsAndResendSendTheUserAndParseTheReply() throws Exception {
        // A status of false with an error message still comes back through onRequestSuccess, so
        // callers must read status and error from the parsed SmsVerifyResponse.
        reply("{\"status\":false,\"error\":\"Código inválido\"}");
        SmsVerifyResponse verified = (SmsVerifyResponse) call(r -> requester.verifySms(12, 123, r)).value;
        RecordedRequest request = server.takeRequest();
        JSONObject sent = new JSONObject(request.getBody().readUtf8());
        assertEquals("/verifysms", request.getPath());
        assertEquals(12, sent.getInt("user_id"));
        assertEquals(123, sent.getInt("verification_code"));
        // user_type goes out as the JSON string "1", not as a number.
        assertEquals("1", sent.get("user_type"));
        assertEquals("Código inválido", verified.error);

        reply("{\"status\":true}");
        SmsVerifyResponse resent = (SmsVerifyResponse) call(r -> requester.resendVerificationCode(12, r)).value;
        request = server.takeRequest();
        assertEquals("/resend_sms_verification_code", request.getPath());
        assertEquals(12, new JSONObject(request.getBody().readUtf8()).getInt("user_id"));
        assertTrue(resent.status);

        fail(500);
        assertEquals(500, call(r -> requester.verifySms(12, 123, r)).code);
        fail(500);
        assertEquals(500, call(r -> requester.resendVerificationCode(12, r)).code);
    }

    @Test
    public void sendChatMessagePostsTheMessageAndGivesTheRawReply() throws Exception {
        reply("{\"status\":true}");
        Object output = call(r -> requester.sendChatMessage("Estou na porta", "2026-12-12 10:00:00", 7, "12", 5, r)).value;

        RecordedRequest request = server.takeRequest();
        JSONObject sent = new JSONObject(request.getBody().readUtf8());
        assertEquals("/user/chat/driver", request.getPath());
        assertEquals("Estou na porta", sent.getString("message"));
        assertEquals(7, sent.getInt("driver_id"));
        // passenger_id keeps the String type it was passed as, while driver_id and request_id go
        // out as numbers.
        assertEquals("12", sent.get("passenger_id"));
        assertEquals(5, sent.getInt("request_id"));
        assertEquals("2026-12-12 10:00:00", sent.getString("message_time"));
        // The reply is handed back as the raw body text, without parsing.
        assertEquals("{\"status\":true}", output);

        fail(500);
        assertEquals(500, call(r -> requester.sendChatMessage("x", "t", 7, "12", 5, r)).code);
    }
}
