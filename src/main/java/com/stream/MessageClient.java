/*
 * Sends binary commands to a server over an OkHttp WebSocket and pairs each command that asks for
 * an ack with the server's reply. Callers queue commands through the sendData, subscribe and
 * unSubscribe methods into cmdQueue. One background loop, started in the constructor, takes them
 * in order and sends each one; for a command that needs an ack it waits about four seconds for the
 * listener to clear currentCmd when the matching ack arrives. The loop also reopens the socket
 * after drops or repeated timeouts, using the URL and callback saved by connect(url, cb), so until
 * connect runs there is no socket to send on and no URL to reconnect with. Command callbacks and
 * non-ack binary frames run on a second single-thread executor, while open, close and text-frame
 * events reach the connection callback directly on the socket's thread.
 */
package com.stream;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class MessageClient {
    private String connectUrl;
    private MessageCallback connectCb;
    public static final int CMD_RETRY_TIMES_DEFAULT = 0;
    private int retryTimes = CMD_RETRY_TIMES_DEFAULT;
    protected String token;
    private String clientId;
    private WebSocket webSocket;
    /**
     * Runs the send loop started in the constructor, until close() shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Single thread that runs every command callback and every non-ack binary frame callback, one
     * at a time in submission order, so callback code never blocks the socket reader or the send
     * loop's ack wait.
     */
    private final ExecutorService executorCB = Executors.newSingleThreadExecutor();
    /**
     * Pending commands, oldest first. Adds and takes lock on the list itself, while the loop's
     * empty check reads size without the lock. 200 is only the initial capacity, not a limit.
     */
    protected final List<WebCommand> cmdQueue = new ArrayList<>(200);
    /**
     * The command the loop took last. While the loop waits for an ack, the listener's ack handler
     * sets this to null to signal success; the loop also clears it itself when it fails the
     * command.
     */
    private WebCommand currentCmd;
    /**
     * Set true by onOpen and false by onClosed, onFailure, close() and the loop after four
     * timeouts in a row; the loop reads it to choose between sending and reconnecting.
     */
    public boolean isConnected = false;
    /**
     * Count of ack timeouts in a row; an ack that arrives in time resets it to 0, and so does the
     * forced disconnect it triggers.
     */
    private int timeoutCount = 0;

    /**
     * The send loop starts at once; commands queued before connect are still taken off the queue,
     * but there is no socket yet for them to go out on.
     */
    public MessageClient(String token, String clientId) {
        this.token = token;
        this.clientId = clientId;
        startSendTask();
    }


    public void close() {
        // shutdownNow interrupts the loop's wait, and the loop ends once the executor is shut down.
        executor.shutdownNow();
        // 1000 is the WebSocket code for a normal closure; isConnected is cleared here rather than
        // left for onClosed.
        webSocket.close(1000, "Disconnect");
        webSocket = null;
        isConnected = false;
    }

    /**
     * Saves the full URL and the callback so the send loop can reconnect later with the same
     * settings. clientId and token are appended as given, as the username and token query
     * parameters.
     */
    public void connect(String url, MessageCallback connectCb) {
        connectUrl = url + "?username=" + clientId + "&token=" + token;
        this.connectCb = connectCb;
        connect(this.connectCb);
    }

    /**
     * Replaces any current socket with a new one whose listener routes events to cb. The old
     * socket is closed first with code 1008, and any error from that close is ignored so a broken
     * socket cannot stop the reconnect.
     */
    private void connect(MessageCallback cb) {

        //第一次调这个方法时，webSocket为空可以忽略
        if (webSocket != null) {
            try {
                webSocket.close(1008, "");
            } catch (Throwable e) {
            }
        }

        Request request = new Request.Builder()
                .url(connectUrl)
                .build();

        // A new client is built for every connection attempt, including each reconnect made by the
        // send loop.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(6, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(6, TimeUnit.SECONDS)//设置写的超时时间
                .connectTimeout(60, TimeUnit.SECONDS)//设置连接超时时间
                .build();
        // newWebSocket returns at once while the handshake goes on in the background, so
        // isConnected stays false until onOpen runs.
        webSocket = client.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                isConnected = true;
                if (cb != null) {
                    try {
                        cb.onSuccess();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                if (cb != null) {
                    try {
                        cb.onMessage(text);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                byte[] bs = bytes.toByteArray();
                // The frame is read as an ack flag byte, a pack index and a command type, followed
                // by the payload; a frame shorter than three bytes makes this constructor throw.
                final WebCommand.WebDataPack packData = new WebCommand.WebDataPack(bs);
                //收到服务器的回执，表示当前指令已经被处理
                if (packData.isAck()) {
                    // Only the pending command's own ack takes and clears it before dispatch, so
                    // the send loop can move on. A late ack, of a command that already timed out,
                    // is dropped and leaves the pending command waiting for its own.
                    final WebCommand theCmd = currentCmd;
                    if (theCmd != null && packData.getPackIndex() != theCmd.getPackIndex()) {
                        return;
                    }
                    currentCmd = null;
                    // An ack that arrives with no pending command, or whose command has no
                    // callback, is used up without notifying anyone.
                    if (theCmd != null && theCmd.cb != null) {
                        executorCB.execute(new Runnable() {
                            @Override
                            public void run() {
                                try { //返回的包序号和指令序号需要一致: a mismatched ack returned above
                                    theCmd.cb.onSuccess(packData);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } else {
                    // Frames not flagged as acks go to the connection callback, queued on
                    // executorCB so that they keep their arrival order.
                    if (cb != null) {
                        executorCB.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    cb.onMessage(packData);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                // Only the connection callback learns of the close; a command that is waiting for
                // an ack is left for the send loop to time out.
                isConnected = false;
                if (cb != null) {
                    try {
                        cb.onClose(code, reason);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                // Every failure ends the socket, so the client is marked disconnected. Only a
                // SocketException also reports onClose with code 1003.
                isConnected = false;
                if (t != null) {
                    if (SocketException.class.isAssignableFrom(t.getClass())) {
                        if (cb != null) {
                            // This onClose call runs directly on the socket's thread before the
                            // failure task below is queued, so it comes before the failure is
                            // delivered.
                            cb.onClose(1003, t.getMessage());
                        }
                    }
                }
                // The failure goes to exactly one listener: the pending command's callback when it
                // has one, otherwise the connection callback.
                final WebCommand theCmd = currentCmd;
                if (theCmd != null && theCmd.cb != null) {
                    executorCB.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                theCmd.cb.onFailure(t);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (cb != null) {
                    executorCB.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cb.onFailure(t);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }
        });

    }


    /**
     * 发送指令到队列
     *
     * @param bs 字节数组
     */
    public boolean sendData(byte[] bs) {
        // Fire-and-forget: no ack is requested and no callback is kept, so the loop sends the
        // bytes and moves straight on.
        return sendData(new WebCommand.BytesCommand(bs, false));
    }

    /**
     * Whether the loop waits for an ack depends on the needAck the command was built with; any
     * callback already set on it is replaced with null.
     */
    public boolean sendDataStream(WebCommand.StreamCommand cmd) {
        return sendData(cmd);
    }

    /**
     * 发送指令到队列
     *
     * @param bs        字节数组
     * @param callback  指令执行的回调
     */
    public boolean sendData(byte[] bs, WebCommand.Callback<WebCommand.WebDataPack> callback) {
        // Asks for an ack, so the loop waits for the server's reply and passes callback either the
        // ack pack or a Disconnected or Timeout failure.
        return sendData(new WebCommand.BytesCommand(bs, true), callback);
    }

    public boolean sendData(WebCommand command) {
        return sendData(command, null);
    }

    /**
     * Always returns true, because queueing never refuses a command. The callback is attached
     * here, replacing whatever cb the command held, before the loop can see the command.
     */
    public boolean sendData(WebCommand command, WebCommand.Callback<WebCommand.WebDataPack> cb) {
        command.cb = cb;
        synchronized (cmdQueue) {
            cmdQueue.add(command);
        }
        return true;
    }

    /**
     * 发送文本数据
     */
    public void sendData(String text) {
        // Goes straight out on the current socket and bypasses the queue, the loop and ack
        // handling; connect must have created a socket first.
        webSocket.send(text);
    }

    public void subscribe(String topic, WebCommand.Callback<WebCommand.WebDataPack> callback) {
        // Subscribe asks for an ack, so callback gets the server's ack pack through onSuccess, or
        // a failure from the loop or the listener.
        WebCommand c = new WebCommand.Subscribe(topic, true);
        sendData(c, callback);
    }

    public void unSubscribe(String topic, WebCommand.Callback<WebCommand.WebDataPack> callback) {
        // Handles the ack the same way as subscribe.
        WebCommand c = new WebCommand.UnSubscribe(topic, true);
        sendData(c, callback);
    }

    /**
     * 开启逻辑控制线程
     */
    private void startSendTask() {
        // This one task does all the sending, so at most one acked command is ever in flight,
        // which is the single slot that currentCmd holds.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // tReconnect starts at 0, so the first pass made while disconnected finds more
                // than 10 seconds gone and arms reconnect; the next pass then calls connect.
                long tReconnect = 0;
                boolean reconnect = false;
                while (!executor.isShutdown()) {
                    try {
                        // The loop polls every 2 ms while the queue is empty. Only this thread
                        // removes items, so a nonzero size still means there is a head once the
                        // lock is taken.
                        while (cmdQueue.size() == 0) {
                            Thread.sleep(2);
                        }
                        synchronized (cmdQueue) {
                            currentCmd = cmdQueue.get(0);
                            cmdQueue.remove(0);
                        }
                        // Reconnect attempts advance only as commands are taken. Example: the last
                        // attempt was at t=5 s and a command comes every second while
                        // disconnected; the commands at 6 to 15 s do nothing, the one at 16 s arms
                        // reconnect, and the one at 17 s calls connect.
                        if (!isConnected) {
                            //需要重复连接时，10秒后才进行下一次的重复连接
                            if (reconnect && connectUrl != null) {
                                tReconnect = System.currentTimeMillis();
                                reconnect = false;
                                // connect returns before the socket opens, so the command taken on
                                // this pass still sees isConnected false below.
                                connect(connectCb);
                            } else if (!reconnect && System.currentTimeMillis() - tReconnect > 10 * 1000)  {
                                reconnect = true;
                            }
                        }
                        //发送消息
                        if (!currentCmd.isNeedAck()) {
                            webSocket.send(ByteString.of(currentCmd.toBytes()));
                        } else {
                            //需要回执的指令，如果未链接，则直接返回错误
                            if (!isConnected) {
                                // Without a connection an acked command fails at once instead of
                                // waiting, and it is not queued again.
                                final WebCommand theCmd = currentCmd;
                                currentCmd = null;
                                executorCB.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            theCmd.cb.onFailure(new Exception("Disconnected. " + ">>> CMD: [ " + theCmd.getCmdType() + "]" + " Pack Index: " +theCmd.getPackIndex()));
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                boolean timeout = true;
                                try {
                                    webSocket.send(ByteString.of(currentCmd.toBytes()));
                                    // 2000 checks with 2 ms sleeps give the listener at least
                                    // about 4 seconds to clear currentCmd.
                                    for (int i = 0; i < 2000; i++) {
                                        if (currentCmd == null) {
                                            timeout = false;
                                            timeoutCount = 0;
                                            break;
                                        } else {
                                            Thread.sleep(2);
                                        }
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                // An ack that came in time moves the loop to the next command; the
                                // listener has already handled the success callback.
                                if (!timeout) {
                                    continue;
                                }
                                timeoutCount += 1;
                                // The fourth timeout in a row, after at least about 16 seconds of
                                // waiting, forces a disconnect and arms reconnect. The next
                                // command taken then reconnects at once instead of waiting out the
                                // 10-second gap.
                                if (timeoutCount > 3) {
                                    isConnected = false;
                                    timeoutCount = 0;
                                    reconnect = true;
                                    try {
                                        webSocket.close(1000, "Disconnect");
                                        webSocket = null;
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                        continue;
                                    }
                                }
                                //超时后释放当前指令
                                try {
                                    // The timed-out command is released and failed only if it has
                                    // a callback; without one, currentCmd stays set until the next
                                    // command is taken.
                                    if (currentCmd.cb != null) {
                                        final WebCommand theCmd = currentCmd;
                                        currentCmd = null;
                                        executorCB.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    theCmd.cb.onFailure(new Exception("Timeout " + ">>> CMD: [ " + theCmd.getCmdType() + "]" + " Pack Index: " +theCmd.getPackIndex()));
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // A throw anywhere in a pass is printed and the loop goes on to the next
                        // command; the command taken in that pass is not queued again.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    /**
     * 设置重复次数
     *
     * @param retryTimes
     */
    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }


    /**
     * Connection-level listener. status in onClose is the WebSocket close code, or 1003 when
     * onFailure sees a SocketException. onFailure gets socket failures only when no pending
     * command with a callback takes them.
     */
    public interface MessageCallback<T> {

        void onSuccess();

        // 收到消息
        void onMessage(String s);

        void onClose(int status, String msg);

        // 抛出异常
        void onFailure(Throwable e);

        // 收到消息
        void onMessage(WebCommand.WebDataPack pack);
    }
}
