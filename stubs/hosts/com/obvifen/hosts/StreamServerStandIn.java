package com.obvifen.hosts;

import com.stream.WebCommand;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the websocket stream server behind BasicService.mqUrl, as com.stream.MessageClient
 * talks to it. Not the real service: an org.java-websocket server on 127.0.0.1
 * that
 * <ul>
 * <li>completes the handshake at {@code /api/message/room/chat?username=..&token=..} (anything else
 * is refused) and keeps the last username and token;</li>
 * <li>acks each binary frame that asks for one (first byte 0xFF) with {@code [0xFF][same packIndex][0xF5]}
 * (0xF5 = WebCommand.CMD_TYPE_ANSWER);</li>
 * <li>keeps the data of each stream pack (cmdType 0xF3, WebCommand.StreamCommand) by recordId and
 * timeIndex; a pack sent again under the same timeIndex replaces the first.</li>
 * </ul>
 * Text frames and other command types are only acked (when asked), never answered otherwise.
 */
public class StreamServerStandIn {
    static final String PATH = "/api/message/room/chat";

    private static StreamServerStandIn shared;

    private WebSocketServer server;
    private ScheduledExecutorService flusher;
    private String username, token;
    /** recordId to (timeIndex to the pack's data) */
    private final Map<Long, TreeMap<Integer, byte[]>> records = new HashMap<>();

    /**
     * One stand-in per class loader, started on first use on the obvifen.streamPort setting (else a
     * free port); points the obvifen.streamHost/streamPort settings at it.
     */
    public static synchronized StreamServerStandIn shared() {
        if (shared == null) {
            shared = new StreamServerStandIn();
            shared.start(Integer.parseInt(System.getProperty("obvifen.streamPort", "0")));
            System.setProperty("obvifen.streamHost", "127.0.0.1");
            System.setProperty("obvifen.streamPort", String.valueOf(shared.getPort()));
        }
        return shared;
    }

    /** @param port 0 for a free (ephemeral) port; returns once the server listens */
    public synchronized void start(int port) {
        final CountDownLatch started = new CountDownLatch(1);
        final Exception[] failure = new Exception[1];
        server = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {
            @Override
            public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                    ClientHandshake request) throws InvalidDataException {
                Map<String, String> query = query(request.getResourceDescriptor());
                if (query == null || !query.containsKey("username") || !query.containsKey("token")) {
                    throw new InvalidDataException(CloseFrame.POLICY_VALIDATION,
                            "expected " + PATH + "?username=..&token=.., got " + request.getResourceDescriptor());
                }
                return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                Map<String, String> query = query(handshake.getResourceDescriptor());
                synchronized (StreamServerStandIn.this) {
                    username = query.get("username");
                    token = query.get("token");
                }
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer message) {
                byte[] frame = new byte[message.remaining()];
                message.get(frame);
                receive(conn, frame);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                if (conn == null) {
                    failure[0] = ex;
                    started.countDown();
                }
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.setReuseAddr(true);
        server.setDaemon(true);
        server.start();
        // Java-WebSocket 1.5.7 can lose a send made off its selector thread: when the selector has
        // just drained the connection's queue, it resets the key to OP_READ after send() asked for
        // OP_WRITE, and the ack waits for the client's next frame. Asking again while data waits
        // bounds that to a few milliseconds.
        final WebSocketServer wakeUp = server;
        flusher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "stream-stand-in-flush");
            thread.setDaemon(true);
            return thread;
        });
        flusher.scheduleWithFixedDelay(() -> {
            for (WebSocket conn : wakeUp.getConnections()) {
                if (conn.hasBufferedData()) {
                    wakeUp.onWriteDemand(conn);
                }
            }
        }, 5, 5, TimeUnit.MILLISECONDS);
        try {
            if (!started.await(10, TimeUnit.SECONDS) || failure[0] != null) {
                throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, failure[0]);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void stop() {
        if (server != null) {
            flusher.shutdownNow();
            try {
                server.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = null;
        }
    }

    public int getPort() {
        return server.getPort();
    }

    // ---------------------------------------------------------------- for tests

    /** Forgets the user, the token and all records' data. */
    public synchronized void reset() {
        username = null;
        token = null;
        records.clear();
    }

    /** The username of the last connection, e.g. "U:12"; null before one. */
    public synchronized String getUsername() {
        return username;
    }

    public synchronized String getToken() {
        return token;
    }

    /** The data of the record's stream packs joined in timeIndex order; empty when none came. */
    public synchronized byte[] getRecordData(long recordId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TreeMap<Integer, byte[]> packs = records.get(recordId);
        if (packs != null) {
            for (byte[] data : packs.values()) {
                out.write(data, 0, data.length);
            }
        }
        return out.toByteArray();
    }

    /** How many stream packs (distinct timeIndex values) the record was sent. */
    public synchronized int getPackCount(long recordId) {
        TreeMap<Integer, byte[]> packs = records.get(recordId);
        return packs == null ? 0 : packs.size();
    }

    // ---------------------------------------------------------------- frames

    private void receive(WebSocket conn, byte[] frame) {
        if (frame.length < 3) {
            return;
        }
        WebCommand.WebDataPack pack = new WebCommand.WebDataPack(frame);
        if (pack.getCmdType() == WebCommand.CMD_TYPE_STREAM_PACK) {
            WebCommand.StreamCommand command = new WebCommand.StreamCommand(pack.getData());
            synchronized (this) {
                TreeMap<Integer, byte[]> packs = records.get(command.getRecordId());
                if (packs == null) {
                    packs = new TreeMap<>();
                    records.put(command.getRecordId(), packs);
                }
                packs.put(command.getTimeIndex(), command.getData());
            }
        }
        if (pack.isAck()) {
            conn.send(new WebCommand.WebDataPack(true, pack.getPackIndex(), WebCommand.CMD_TYPE_ANSWER,
                    new byte[0]).toBytes());
        }
    }

    /** The decoded query of "/api/message/room/chat?...", or null for another path. */
    private static Map<String, String> query(String resource) {
        int q = resource.indexOf('?');
        if (!PATH.equals(q < 0 ? resource : resource.substring(0, q))) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        if (q >= 0) {
            try {
                for (String pair : resource.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }
}
