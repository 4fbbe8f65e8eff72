/*
 * Paces live stream packets for playback. process queues packets only while ready, and one daemon
 * timer thread drains the queue at a fixed period, passing each packet to BleCallback.onResponse.
 * The queue is shared between the producer thread and the timer thread. start must be called
 * before process stores anything. stop cancels the timer, flushes what is left on that same
 * thread, and then calls onFinished.
 */
package com.obvifen.sdk.ble;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 实时流数据包的抖动缓冲：process 收包入队，定时器按采样节拍（packetSize*1000/sampleRate ms，
 * 125 Hz、7 点为 56 ms）每次交给 BleCallback 一个包。积压超过约 2 秒时一次多交几个，避免越拖越久。
 * start 之前 isReady 为 false，stop 交完剩余的包后回调 onFinished。
 */
public class CommandQueue<T extends BleResponse> {
    private static final String TAG = "CommandQueue";

    private final BleCallback callback;
    private final long periodMs;
    private final int maxBacklog;
    private final ConcurrentLinkedQueue<T> packets = new ConcurrentLinkedQueue<>();
    /**
     * Volatile because process reads it on the producer thread while start and stop change it.
     */
    private volatile boolean ready = false;
    private ScheduledExecutorService timer;
    private ScheduledFuture<?> tick;

    public CommandQueue(BleCallback callback, int sampleRate, int packetSize) {
        this.callback = callback;
        // The period is one packet's duration in ms, floored at 1. For example, 7 points at 125 Hz
        // gives 7000/125 = 56 ms.
        this.periodMs = Math.max(1, packetSize * 1000L / sampleRate);
        // This is the number of queued packets that covers about 2 s. With a 56 ms period it is
        // 2000/56 = 35.
        this.maxBacklog = (int) Math.max(1, 2000 / periodMs);
    }

    public boolean isReady() {
        return ready;
    }

    public void process(T packet) {
        if (ready) {
            packets.add(packet);
        }
    }

    /**
     * 开始接收（对应 DataPackBatch.start 的三个参数），参数只用于日志。
     */
    public synchronized void start(String token, Long userId, Long ecgId) {
        Log.i(TAG, "start stream, user=" + userId + " ecgId=" + ecgId);
        if (ready) {
            return;
        }
        packets.clear();
        ready = true;
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "CommandQueue");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        tick = timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Normally one packet goes out per tick. If 40 are queued against a backlog of 35,
                // 40 - 35 + 1 = 6 go out, which trims the queue back toward the limit.
                deliver(packets.size() > maxBacklog ? packets.size() - maxBacklog + 1 : 1);
            }
        }, periodMs, periodMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        ready = false;
        if (tick != null) {
            tick.cancel(false);
            tick = null;
        }
        if (timer != null) {
            timer.execute(new Runnable() {
                @Override
                public void run() {
                    deliver(Integer.MAX_VALUE);
                    callback.onFinished();
                }
            });
            timer.shutdown();
            timer = null;
        } else {
            callback.onFinished();
        }
    }

    private void deliver(int count) {
        for (int i = 0; i < count; i++) {
            T p = packets.poll();
            if (p == null) {
                return;
            }
            // Catching here keeps one failing callback from cancelling the repeating task, which
            // an escaping exception would do.
            try {
                callback.onResponse(p);
            } catch (Throwable e) {
                Log.e(TAG, "onResponse failed", e);
            }
        }
    }
}
