package com.obvifen.hosts;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Aliyun OSS object storage as the OSS Android SDK 2.9.5 talks to it through
 * com.obvifen.oss.OssManager (endpoint and bucket from BasicService.OSS_ENDPOINT
 * and OSS_BUCKET). Not the real service: a small HTTP/1.1 server on 127.0.0.1 keeping objects by bucket
 * and key in memory. Addressing: for an IP endpoint the SDK puts only the key in the path
 * ({@code //{key}}) and sends ClientConfiguration.ipWithHeader as the Host header, which OssManager sets
 * to {@code {bucket}.127.0.0.1:port} (the bucket first, as in OSS's own host names); a request whose
 * Host is the bare address is read path-style, {@code /{bucket}/{key}}. Authorization is not checked.
 * <ul>
 * <li>{@code PUT} stores the body as the whole object;</li>
 * <li>{@code POST ?append&position=N} appends when N is the object's length (0 for a new object) and
 * answers {@code x-oss-next-append-position}; another N gets 409 {@code PositionNotEqualToLength};</li>
 * <li>{@code GET} returns the object, or 404 {@code NoSuchKey}.</li>
 * </ul>
 * Errors are OSS's XML, which the SDK turns into a ServiceException with that code. Not the JDK's
 * HttpServer: it rewrites header names ("X-oss-next-append-position", "Etag"), and the SDK looks up
 * x-oss-next-append-position and ETag in a case-sensitive map.
 */
public class ObjectStorageStandIn {
    private static final String LOOPBACK = ".127.0.0.1";
    private static ObjectStorageStandIn shared;

    private ServerSocket server;
    private ExecutorService threads;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    /** "bucket/key" to the object's bytes */
    private final Map<String, byte[]> objects = new HashMap<>();

    /**
     * One stand-in per class loader, started on first use on the port of the obvifen.ossEndpoint
     * setting when that is http://127.0.0.1:port (else a free one); points the setting at it.
     */
    public static synchronized ObjectStorageStandIn shared() {
        if (shared == null) {
            shared = new ObjectStorageStandIn();
            URI endpoint = URI.create(System.getProperty("obvifen.ossEndpoint", "http://127.0.0.1"));
            shared.start("127.0.0.1".equals(endpoint.getHost()) ? Math.max(endpoint.getPort(), 0) : 0);
            System.setProperty("obvifen.ossEndpoint", shared.getEndpoint());
        }
        return shared;
    }

    /** @param port 0 for a free (ephemeral) port */
    public synchronized void start(int port) {
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        threads = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "oss-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        final ServerSocket listening = server;
        threads.execute(() -> {
            try {
                while (true) {
                    Socket socket = listening.accept();
                    open.add(socket);
                    threads.execute(() -> serve(socket));
                }
            } catch (IOException closed) {
                // stop()
            }
        });
    }

    /** Closes the port and every open connection: requests fail as with storage out of reach. */
    public synchronized void stop() {
        if (server != null) {
            try {
                server.close();
                synchronized (open) {
                    for (Socket socket : open) {
                        socket.close();
                    }
                }
            } catch (IOException ignored) {
            }
            threads.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** "http://127.0.0.1:port", the value for BasicService.OSS_ENDPOINT */
    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort();
    }

    // ---------------------------------------------------------------- for tests

    /** Forgets all objects. */
    public synchronized void reset() {
        objects.clear();
    }

    /** Stores an object as a PUT would (e.g. the backend's osa/&lt;id&gt; and hrv/&lt;id&gt; text). */
    public synchronized void putObject(String bucket, String key, byte[] data) {
        objects.put(bucket + "/" + key, data.clone());
    }

    /** A copy of the object's bytes, or null when there is none. */
    public synchronized byte[] getObject(String bucket, String key) {
        byte[] data = objects.get(bucket + "/" + key);
        return data == null ? null : data.clone();
    }

    // ---------------------------------------------------------------- HTTP

    /** Answers the requests of one kept-alive connection until the client closes it. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            for (String requestLine; (requestLine = line(in)) != null && !requestLine.isEmpty(); ) {
                Map<String, String> headers = new HashMap<>();
                for (String h; !(h = line(in)).isEmpty(); ) {
                    int colon = h.indexOf(':');
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.US), h.substring(colon + 1).trim());
                }
                byte[] body = body(in, headers);
                String[] parts = requestLine.split(" ");
                Map<String, String> answer = new LinkedHashMap<>();
                byte[] content = answer(parts[0], parts[1], String.valueOf(headers.get("host")), body, answer);
                out.write(("HTTP/1.1 " + answer.remove(":status") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                answer.put("x-oss-request-id", UUID.randomUUID().toString());
                answer.put("Date", rfc822(new Date()));
                answer.put("Content-Length", String.valueOf(content.length));
                for (Map.Entry<String, String> h : answer.entrySet()) {
                    out.write((h.getKey() + ": " + h.getValue() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                }
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.write(content);
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // connection closed, by the client or by stop()
        } finally {
            open.remove(socket);
        }
    }

    /** Serves one request; puts ":status" and the headers (names as the SDK reads them) in answer. */
    private byte[] answer(String method, String target, String host, byte[] body, Map<String, String> answer)
            throws IOException {
        int q = target.indexOf('?');
        String path = URLDecoder.decode(q < 0 ? target : target.substring(0, q), "UTF-8");
        String query = q < 0 ? "" : target.substring(q + 1);
        String hostName = host.replaceFirst(":\\d+$", "");
        String id = hostName.endsWith(LOOPBACK)
                ? hostName.substring(0, hostName.length() - LOOPBACK.length()) + "/" + path.replaceFirst("^/+", "")
                : path.substring(1);
        int slash = id.indexOf('/');
        if (slash <= 0 || slash == id.length() - 1) {
            return error(answer, "400 Bad Request", "InvalidObjectName", "no bucket and key in Host " + host + " and path " + path);
        }
        synchronized (this) {
            byte[] old = objects.get(id);
            if ("PUT".equals(method)) {
                objects.put(id, body);
                answer.put("ETag", etag(body));
            } else if ("POST".equals(method) && query.matches("(.*&)?append(&.*)?")) {
                long length = old == null ? 0 : old.length;
                if (!query.matches("(.*&)?position=" + length + "(&.*)?")) {
                    answer.put("x-oss-next-append-position", String.valueOf(length));
                    return error(answer, "409 Conflict", "PositionNotEqualToLength", "Position is not equal to file length");
                }
                byte[] joined = old == null ? body : Arrays.copyOf(old, old.length + body.length);
                System.arraycopy(body, 0, joined, joined.length - body.length, body.length);
                objects.put(id, joined);
                answer.put("ETag", etag(joined));
                answer.put("x-oss-next-append-position", String.valueOf(joined.length));
            } else if ("GET".equals(method)) {
                if (old == null) {
                    return error(answer, "404 Not Found", "NoSuchKey", "The specified key does not exist.");
                }
                answer.put(":status", "200 OK");
                answer.put("Content-Type", "application/octet-stream");
                answer.put("ETag", etag(old));
                answer.put("Last-Modified", rfc822(new Date()));
                return old;
            } else {
                return error(answer, "405 Method Not Allowed", "MethodNotAllowed", method + " " + target);
            }
        }
        answer.put(":status", "200 OK");
        return new byte[0];
    }

    private static byte[] error(Map<String, String> answer, String status, String code, String message) {
        answer.put(":status", status);
        answer.put("Content-Type", "application/xml");
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
                + message.replace("&", "&amp;").replace("<", "&lt;") + "</Message>\n  <RequestId>"
                + UUID.randomUUID() + "</RequestId>\n  <HostId>127.0.0.1</HostId>\n</Error>\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** The request body, by Content-Length or chunked. */
    private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size; (size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
                out.write(bytes(in, size));
            }
            while (!line(in).isEmpty()) {
                // trailers
            }
            return out.toByteArray();
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : bytes(in, Integer.parseInt(length));
    }

    private static byte[] bytes(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        for (int read = 0, r; read < n; read += r) {
            if ((r = in.read(data, read, n - read)) < 0) {
                throw new IOException("connection closed in a body");
            }
        }
        return data;
    }

    /** One CRLF-terminated line without its CRLF; null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                return out.size() == 0 ? null : out.toString("ISO-8859-1");
            }
            if (b != '\r') {
                out.write(b);
            }
        }
        return out.toString("ISO-8859-1");
    }

    private static String rfc822(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /** OSS's ETag: the MD5 of the content, upper-case hex in quotes. */
    private static String etag(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
