/*
 * Answers the Google geocode, place autocomplete and distance matrix paths from a fixed list of
 * five places and straight-line math, not from map data as Google's services do, and keeps the
 * ride routes' users, chats and SMS codes in memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the ride backend (https://api.ride.example) and for the Google web services the app
 * calls (geocode, place autocomplete, distance matrix): one small HTTP server on 127.0.0.1, in
 * memory, computing every answer from the request and its own state. The app reaches it through
 * the system property api.host=http://127.0.0.1:PORT. Start it as the README says.
 */
public class RideServer {
    /** Drivers on duty: id, latitude, longitude. */
    private static final double[][] DRIVERS = {
            {1, -23.5614, -46.6559}, {2, -23.5505, -46.6333}, {3, -23.5874, -46.6576}, {4, -22.9068, -43.1729}};
    /** Places known to geocoding and autocomplete: address, latitude, longitude. */
    private static final Object[][] PLACES = {
            {"Avenida Paulista, 1578 - Bela Vista, São Paulo - SP", -23.5614, -46.6559},
            {"Praça da Sé - Sé, São Paulo - SP", -23.5505, -46.6333},
            {"Parque Ibirapuera - Vila Mariana, São Paulo - SP", -23.5874, -46.6576},
            {"Estação da Luz - Luz, São Paulo - SP", -23.5347, -46.6354},
            {"Cristo Redentor - Alto da Boa Vista, Rio de Janeiro - RJ", -22.9519, -43.2105}};
    private static final double SPEED_KMH = 30;
    private static final double GEOCODE_RADIUS_KM = 1;

    private final List<Map<String, String>> users = new ArrayList<>();
    private final Map<Integer, JsonArray> chats = new HashMap<>();
    private final Map<Integer, Integer> smsCodes = new HashMap<>();
    private final Random random = new Random();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final RideServer rideServer = new RideServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> rideServer.serve(exchange));
        server.start();
        System.out.println("Ride stand-in listening on http://127.0.0.1:" + port);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        JsonObject reply;
        try {
            boolean isJson = body.startsWith("{");
            JsonObject json = isJson ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
            Map<String, String> form = isJson ? new HashMap<>() : form(body);
            reply = answer(path, form, json, query);
        } catch (RuntimeException e) {
            reply = failure("success", "Requisição inválida: " + e.getMessage());
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + reply);
        byte[] bytes = (reply == null ? "{\"error\":\"not found\"}" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String path, Map<String, String> form, JsonObject json, Map<String, String> query) {
        switch (path) {
            case "/user/register":
                return register(form);
            case "/user/login":
                for (Map<String, String> user : users) {
                    if (user.get("email").equals(form.get("email")) && user.get("password").equals(form.get("password"))) {
                        return userReply(user);
                    }
                }
                return failure("success", "E-mail ou senha inválidos");
            case "/user/updatedevicetoken": {
                Map<String, String> user = user(form.get("userId"));
                if (user == null) {
                    return failure("success", "Usuário não encontrado");
                }
                user.put("device_token", form.get("deviceToken"));
                return success("success");
            }
            case "/user/chat": {
                JsonObject reply = success("status");
                reply.add("data", chats.getOrDefault(json.get("request_id").getAsInt(), new JsonArray()));
                return reply;
            }
            case "/user/chat/driver":
                return chat(json, json.get("passenger_id").getAsInt(), json.get("driver_id").getAsInt(),
                        json.get("message_time").getAsString());
            case "/driver/chat/passenger":
                // The driver's side, played by a run: a message from the driver to the passenger.
                return chat(json, json.get("driver_id").getAsInt(), json.get("passenger_id").getAsInt(),
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            case "/user/driver/location":
                for (double[] driver : DRIVERS) {
                    if (String.valueOf((int) driver[0]).equals(form.get("driver_id"))) {
                        return driverJson(driver);
                    }
                }
                return null;
            case "/user/nearest_drivers":
                return nearestDrivers(form);
            case "/verifysms": {
                int userId = json.get("user_id").getAsInt();
                Integer code = smsCodes.get(userId);
                if (code == null || code != json.get("verification_code").getAsInt()) {
                    return failure("status", "Código inválido");
                }
                smsCodes.remove(userId);
                return success("status");
            }
            case "/resend_sms_verification_code":
                if (user(json.get("user_id").getAsString()) == null) {
                    return failure("status", "Usuário não encontrado");
                }
                sendSmsCode(json.get("user_id").getAsInt());
                return success("status");
            case "/maps/api/geocode/json":
                return geocode(query);
            case "/maps/api/place/autocomplete/json":
                return autocomplete(query);
            case "/maps/api/distancematrix/json":
                return distanceMatrix(query);
            default:
                return null;
        }
    }

    private JsonObject register(Map<String, String> form) {
        for (String field : new String[]{"name", "email", "phone", "password"}) {
            if (form.get(field) == null || form.get(field).isEmpty()) {
                return failure("success", "Campo obrigatório: " + field);
            }
        }
        for (Map<String, String> user : users) {
            if (user.get("email").equalsIgnoreCase(form.get("email"))) {
                return failure("success", "E-mail já cadastrado");
            }
        }
        Map<String, String> user = new HashMap<>(form);
        user.put("id", String.valueOf(users.size() + 1));
        users.add(user);
        sendSmsCode(users.size());
        return userReply(user);
    }

    private void sendSmsCode(int userId) {
        int code = 1000 + random.nextInt(9000);
        smsCodes.put(userId, code);
        System.out.println("SMS to user " + userId + ": verification code " + code);
    }

    private Map<String, String> user(String id) {
        for (Map<String, String> user : users) {
            if (user.get("id").equals(id)) {
                return user;
            }
        }
        return null;
    }

    private JsonObject userReply(Map<String, String> user) {
        JsonObject reply = success("success");
        reply.addProperty("user_id", user.get("id"));
        return reply;
    }

    private JsonObject chat(JsonObject json, int sender, int receiver, String time) {
        if (!json.has("message") || json.get("message").getAsString().isEmpty()) {
            return failure("status", "Mensagem vazia");
        }
        JsonObject chat = new JsonObject();
        chat.addProperty("sender", sender);
        chat.addProperty("receiver", receiver);
        chat.addProperty("message", json.get("message").getAsString());
        chat.addProperty("message_time", time);
        chats.computeIfAbsent(json.get("request_id").getAsInt(), id -> new JsonArray()).add(chat);
        JsonObject reply = success("status");
        reply.add("message", chat);
        return reply;
    }

    private JsonObject nearestDrivers(Map<String, String> form) {
        double latitude = Double.parseDouble(form.get("latitude"));
        double longitude = Double.parseDouble(form.get("longitude"));
        double radius = Double.parseDouble(form.getOrDefault("radius", "5"));
        List<double[]> near = new ArrayList<>();
        for (double[] driver : DRIVERS) {
            if (km(latitude, longitude, driver[1], driver[2]) <= radius) {
                near.add(driver);
            }
        }
        if (near.isEmpty()) {
            return failure("success", "Nenhum motorista por perto");
        }
        near.sort((a, b) -> Double.compare(km(latitude, longitude, a[1], a[2]), km(latitude, longitude, b[1], b[2])));
        JsonArray drivers = new JsonArray();
        for (double[] driver : near) {
            drivers.add(driverJson(driver));
        }
        JsonObject reply = success("success");
        reply.add("drivers", drivers);
        return reply;
    }

    private JsonObject driverJson(double[] driver) {
        JsonObject json = new JsonObject();
        json.addProperty("id", (int) driver[0]);
        json.addProperty("latitude", driver[1]);
        json.addProperty("longitude", driver[2]);
        return json;
    }

    /**
     * Returns at most one result, the listed place nearest the point within 1 km, and that result
     * carries only formatted_address. Google's reverse geocoding can return several results, each
     * also carrying geometry, place_id and address components.
     */
    private JsonObject geocode(Map<String, String> query) {
        double[] at = point(query.get("latlng"));
        Object[] nearest = null;
        for (Object[] place : PLACES) {
            double distance = km(at[0], at[1], (double) place[1], (double) place[2]);
            if (distance <= GEOCODE_RADIUS_KM && (nearest == null
                    || distance < km(at[0], at[1], (double) nearest[1], (double) nearest[2]))) {
                nearest = place;
            }
        }
        JsonArray results = new JsonArray();
        if (nearest != null) {
            JsonObject result = new JsonObject();
            result.addProperty("formatted_address", (String) nearest[0]);
            results.add(result);
        }
        return found("results", results);
    }

    /**
     * Matches the lower-cased input as a substring of each place's text and drops places farther
     * from location than the radius (50000 m when absent). Google's location and radius by default
     * only bias the ranking. Here place_id is "place-" plus the list position counted from 1, not
     * a Google place id.
     */
    private JsonObject autocomplete(Map<String, String> query) {
        String input = query.getOrDefault("input", "").toLowerCase();
        double[] at = query.containsKey("location") ? point(query.get("location")) : null;
        double radiusKm = Double.parseDouble(query.getOrDefault("radius", "50000")) / 1000;
        JsonArray predictions = new JsonArray();
        for (int i = 0; i < PLACES.length; i++) {
            Object[] place = PLACES[i];
            if (((String) place[0]).toLowerCase().contains(input)
                    && (at == null || km(at[0], at[1], (double) place[1], (double) place[2]) <= radiusKm)) {
                JsonObject prediction = new JsonObject();
                prediction.addProperty("description", (String) place[0]);
                prediction.addProperty("place_id", "place-" + (i + 1));
                predictions.add(prediction);
            }
        }
        return found("predictions", predictions);
    }

    /** Google's reply to a search: OK with what was found, or ZERO_RESULTS. */
    private static JsonObject found(String key, JsonArray items) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", items.size() > 0 ? "OK" : "ZERO_RESULTS");
        reply.add(key, items);
        return reply;
    }

    /**
     * Every element has status OK, with the great-circle distance and the time at a steady 30
     * km/h: 2.6 km gives 312 s, shown as "5 min". Google measures along roads, and its elements
     * can carry a status such as NOT_FOUND or ZERO_RESULTS.
     */
    private JsonObject distanceMatrix(Map<String, String> query) {
        JsonArray rows = new JsonArray();
        for (String origin : query.get("origins").split("\\|")) {
            JsonArray elements = new JsonArray();
            for (String destination : query.get("destinations").split("\\|")) {
                double[] from = point(origin);
                double[] to = point(destination);
                double km = km(from[0], from[1], to[0], to[1]);
                long seconds = Math.round(km / SPEED_KMH * 3600);
                JsonObject element = new JsonObject();
                element.addProperty("status", "OK");
                element.add("distance", textValue(String.format("%.1f km", km), Math.round(km * 1000)));
                element.add("duration", textValue(Math.max(1, Math.round(seconds / 60.0)) + " min", seconds));
                elements.add(element);
            }
            JsonObject row = new JsonObject();
            row.add("elements", elements);
            rows.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "OK");
        reply.add("rows", rows);
        return reply;
    }

    private JsonObject textValue(String text, long value) {
        JsonObject json = new JsonObject();
        json.addProperty("text", text);
        json.addProperty("value", value);
        return json;
    }

    private static JsonObject success(String flag) {
        JsonObject reply = new JsonObject();
        reply.addProperty(flag, true);
        return reply;
    }

    private static JsonObject failure(String flag, String error) {
        JsonObject reply = new JsonObject();
        reply.addProperty(flag, false);
        reply.addProperty("error", error);
        return reply;
    }

    private static double[] point(String latLng) {
        String[] parts = latLng.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }
}
