package com.obvifen.hosts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Plumbing of {@link BackendStandIn} (the stand-in for the app's REST backend): one parsed request,
 * the {@code {errorCode, message}} failure, JSON helpers, and a font-free PNG for the captcha and
 * the intro images.
 */
final class StandInHttp {
    static final String JSON = "application/json; charset=utf-8";
    static final String TEXT = "text/plain; charset=utf-8";
    static final String TIME = "yyyy-MM-dd HH:mm:ss";

    private StandInHttp() {
    }

    /** A non-2xx answer, sent as {"errorCode":int,"message":String} plus "data" when given. */
    static class Fail extends RuntimeException {
        final int status;
        final int errorCode;
        final JsonElement data;

        Fail(int status, int errorCode, String message) {
            this(status, errorCode, message, null);
        }

        Fail(int status, int errorCode, String message, JsonElement data) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
            this.data = data;
        }

        byte[] body() {
            return obj("errorCode", errorCode, "message", getMessage(), "data", data).toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    /** One request: its path, query and form parameters, raw body, caller and answer type. */
    static class Call {
        final String path;
        final Map<String, String> params = new HashMap<>();
        final byte[] body;
        /** the caller's account; null when the token is missing, unknown or expired */
        Long me;
        String contentType = JSON;

        Call(HttpExchange exchange) throws IOException {
            path = exchange.getRequestURI().getPath();
            body = readAll(exchange.getRequestBody());
            addParams(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                addParams(new String(body, StandardCharsets.UTF_8));
            }
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        String param(String name) {
            String value = params.get(name);
            if (value == null) {
                throw new Fail(400, 400, "缺少参数 " + name);
            }
            return value;
        }

        JsonObject json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        long me() {
            if (me == null) {
                throw new Fail(401, 401, "登录已过期，请重新登录");
            }
            return me;
        }

        private void addParams(String encoded) throws IOException {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Sends the answer; an empty body goes out as Content-Length 0, any other with its length. */
    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The groups of a whole-path match (group 0 first), or null. */
    static String[] match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount() + 1];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = m.group(i);
        }
        return groups;
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof JsonElement) {
                o.add(key, (JsonElement) value);
            } else if (value instanceof Number) {
                o.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                o.addProperty(key, (Boolean) value);
            } else if (value != null) {
                o.addProperty(key, value.toString());
            }
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** Partial update: each non-null field of {@code fields} replaces the one in {@code target}. */
    static void merge(JsonObject target, JsonObject fields) {
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            if (!e.getValue().isJsonNull()) {
                target.add(e.getKey(), e.getValue());
            }
        }
    }

    /** The display text of a dictionary key; an unknown key is its own text. */
    static String lookup(String[][] dict, String key) {
        for (String[] entry : dict) {
            if (entry[0].equals(key)) {
                return entry[1];
            }
        }
        return key;
    }

    /** A dictionary as the app reads it: [{key, value}]. */
    static JsonArray dict(String[][] dict) {
        JsonArray list = new JsonArray();
        for (String[] entry : dict) {
            list.add(obj("key", entry[0], "value", entry[1]));
        }
        return list;
    }

    static String now() {
        return new SimpleDateFormat(TIME).format(new Date());
    }

    static boolean isFuture(String time) {
        try {
            return !time.isEmpty() && new SimpleDateFormat(TIME).parse(time).after(new Date());
        } catch (java.text.ParseException e) {
            return false;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A PNG showing the digits as seven-segment figures (no fonts needed). */
    static byte[] png(String digits, int width, int height) {
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] bars = {{3, 0, 14, 3}, {16, 2, 3, 15}, {16, 19, 3, 15}, {3, 33, 14, 3}, {0, 19, 3, 15}, {0, 2, 3, 15}, {3, 16, 14, 3}};
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE8F0FA));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x1A4A8A));
        for (int i = 0; i < digits.length(); i++) {
            for (int s = 0; s < 7; s++) {
                if ((segments[digits.charAt(i) - '0'] >> s & 1) != 0) {
                    g.fillRect(4 + i * 24 + bars[s][0], 4 + bars[s][1], bars[s][2], bars[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
