/*
 * Runs all GATT traffic for one patch on a single daemon thread that is created on first use.
 * enqueueCommand queues a command and schedules pump, which keeps sending until a TARGET_COMMAND
 * is waiting for its reply. The GATT callbacks feed onCharacteristicWrite, which wakes the blocked
 * write, and onCharacteristicChanged, which copies the value and hands it to handleNotification on
 * the worker. A matched reply removes its Pending, cancels its timeout and calls pump again, so
 * the next command waits until the previous one is answered, fails or times out. Holter progress
 * lives in AppGlobals (holterEcgId, holterUploadIndex, holterTotal), which this class reads and
 * advances, and results leave as EventBus DeviceStateEvents. Callers must set state to 1 and the
 * characteristics before sending; otherwise pump fails each queued command at once.
 */
package com.obvifen.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.obvifen.common.AppGlobals;
import com.obvifen.event.DeviceStateEvent;
import com.obvifen.sdk.ble.command.DeviceCommand;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.EcgFileUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 一个心贴：扫描结果里的条目，连接后也是指令通道。
 * <p>
 * 指令按 FIFO 依次发送，同一时刻只有一条在等应答：先把回调登记到 callbackQueue 再写 encode()，
 * 按 (cmd, sub) 匹配通知帧，超时 {@link #COMMAND_TIMEOUT_MS} 给 onFailure。OAD 指令原样写到 OAD 特征，
 * Identify/Block 的通知都交给最近一条 OadStartCommand 的回调（会被多次调用）。
 * 未匹配的帧交给所有 listeners；其中 Holter 数据帧 (1,3) 追加到 holterEcgId 的心电文件并发
 * DeviceStateEvent 41/70，Holter 事件帧 (1,6) 攒够 holterTotal 字节后发 DeviceStateEvent 60。
 * <p>
 * 写特征、处理通知、超时和所有回调都在本设备的一个工作线程上按顺序进行，不占用 GATT 回调线程。
 */
public class BleDevice implements Comparable<BleDevice> {
    private static final String TAG = "BleDevice";
    /**
     * Serves as both the reply timeout of a TARGET_COMMAND and the time an OAD start may wait for
     * its first Identify or Block notification.
     */
    public static final long COMMAND_TIMEOUT_MS = 3000;
    /**
     * Upper bound on waiting for onCharacteristicWrite; once it passes, the write counts as sent
     * and the reply timeout decides the outcome.
     */
    private static final long WRITE_TIMEOUT_MS = 1000;

    public String name;
    public String address;
    public BluetoothDevice bluetoothDevice;
    /**
     * Signal strength from the scan; compareTo sorts higher values first.
     */
    public int rssi;
    public String manufacturerInfo;
    /** 0 未连接，1 已连接，2 断开中 */
    public int state;

    /** 等待发送的指令 */
    public final Queue<Pending> commandQueue = new ConcurrentLinkedQueue<>();
    /** 已写出、等待应答的指令 */
    public final Queue<Pending> callbackQueue = new ConcurrentLinkedQueue<>();
    /**
     * CopyOnWriteArrayList lets handleNotification iterate on the worker while addListener runs on
     * another thread.
     */
    public final List<BleEventListener> listeners = new CopyOnWriteArrayList<>();
    /** Holter 事件帧的接收缓冲（总长 2 字节，最多 64 KB） */
    public final ByteBuffer receiveBuffer = ByteBuffer.allocate(0x10000);

    /**
     * characteristicFor maps command targets onto these: OAD identify, OAD block, and the command
     * characteristic for everything else. If the chosen one is null, pump fails the command.
     */
    public BluetoothGattCharacteristic commandCharacteristic;
    public BluetoothGattCharacteristic oadIdentifyCharacteristic;
    public BluetoothGattCharacteristic oadBlockCharacteristic;
    public BluetoothGattCharacteristic oadControlCharacteristic;

    /**
     * Volatile because setGatt runs on other threads while write reads it on the worker.
     */
    private volatile BluetoothGatt gatt;
    /**
     * Created on first use by worker(), under the instance lock.
     */
    private ScheduledExecutorService worker;
    /**
     * Callback of the latest OAD start. Notifications never clear it, so every later Identify and
     * Block notification reaches it until the timeout clears it or another start replaces it.
     */
    private DeviceCallback<BleResponse> oadCallback;
    /**
     * Fires COMMAND_TIMEOUT_MS after an OAD start unless an OAD notification cancels it first.
     */
    private ScheduledFuture<?> oadTimeout;

    /**
     * Guards writePending and writeStatus, which are shared by the worker blocked in write and the
     * GATT thread in onCharacteristicWrite.
     */
    private final Object writeLock = new Object();
    private boolean writePending;
    private int writeStatus;

    /**
     * One queued command with its callback. timeout is set only for TARGET_COMMAND commands, when
     * pump registers them in callbackQueue.
     */
    static final class Pending {
        final DeviceCommand command;
        final DeviceCallback<BleResponse> callback;
        ScheduledFuture<?> timeout;

        Pending(DeviceCommand command, DeviceCallback<BleResponse> callback) {
            this.command = command;
            this.callback = callback;
        }
    }

    public BleDevice() {
    }

    public BleDevice(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void addListener(BleEventListener listener) {
        // The check uses equals, so the same listener registered twice is kept once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 排队发送一条指令，应答（或失败）从工作线程回调。
     */
    public void enqueueCommand(DeviceCommand command, DeviceCallback<BleResponse> callback) {
        // Queuing first and then scheduling pump means a command added while another awaits a
        // reply simply waits; a later pump call sends it.
        commandQueue.add(new Pending(command, callback));
        worker().execute(pumpTask);
    }

    /**
     * 不排队、不等应答，直接写一条指令（OAD 数据块），等到写完成回调或 1 秒。
     */
    public void writeCommand(DeviceCommand command) throws InterruptedException {
        // Runs on the caller's thread and blocks it for up to WRITE_TIMEOUT_MS. It shares
        // writeLock with pump's writes, but no reply is matched, and a failed write is only
        // logged, so the caller gets no signal.
        if (!write(characteristicFor(command), command.encode())) {
            Log.e(TAG, "writeCommand failed");
        }
    }

    /** GATT 回调线程：写完成 */
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        // Records the status and wakes write, which then returns whether the status was
        // GATT_SUCCESS.
        synchronized (writeLock) {
            writePending = false;
            writeStatus = status;
            writeLock.notifyAll();
        }
    }

    /** GATT 回调线程：通知。值立刻复制，处理转到工作线程。 */
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        final String source = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();
        // The characteristic object is shared with the GATT stack, so its value is cloned before
        // the work leaves this thread. A null value becomes an empty array, which
        // handleNotification drops as a short frame unless the source is an OAD characteristic.
        final byte[] copy = value == null ? new byte[0] : value.clone();
        worker().execute(new Runnable() {
            @Override
            public void run() {
                handleNotification(source, copy);
            }
        });
    }

    @Override
    public int compareTo(BleDevice other) {
        // Reversed arguments put the stronger signal first: -40 sorts before -70.
        return Integer.compare(other.rssi, rssi);
    }

    // ---------------------------------------------------------------- worker thread

    private synchronized ScheduledExecutorService worker() {
        // The synchronized method keeps two callers from each creating an executor.
        if (worker == null) {
            worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "BleDevice-" + address);
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return worker;
    }

    private final Runnable pumpTask = new Runnable() {
        @Override
        public void run() {
            pump();
        }
    };

    /** 没有等待应答的指令时发出下一条 */
    private void pump() {
        // The loop runs while no TARGET_COMMAND awaits a reply. Failed commands and OAD or block
        // commands never stay in callbackQueue, so the next command goes out at once. A registered
        // command stops the loop until its reply or its timeout calls pump again.
        while (callbackQueue.isEmpty()) {
            final Pending p = commandQueue.poll();
            if (p == null) {
                return;
            }
            BluetoothGattCharacteristic ch = characteristicFor(p.command);
            // Checked for each command, so on a disconnected device the whole queue drains with
            // IOException failures.
            if (state != 1 || gatt == null || ch == null) {
                fail(p, new IOException("device not connected"));
                continue;
            }
            boolean isOadStart = p.command.target == DeviceCommand.TARGET_OAD_IDENTIFY;
            if (isOadStart) {
                // OAD 的应答来自 Identify/Block 通知，回调一直保留到下一次升级
                oadCallback = p.callback;
                // Cancelling the previous OAD timer keeps an older start from failing this one.
                cancel(oadTimeout);
                oadTimeout = worker().schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Fails the start only if no later start replaced the callback; any OAD
                        // notification before this point cancels the timer.
                        if (oadCallback == p.callback) {
                            oadCallback = null;
                            fail(p, new TimeoutException("OAD image not accepted"));
                        }
                    }
                }, COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } else if (p.command.target == DeviceCommand.TARGET_COMMAND) {
                // 先登记再写：应答可能在写调用返回前就到
                callbackQueue.add(p);
                // On timeout the command fails only if it is still registered, and then pump
                // resumes the queue. If the reply came first, remove returns false and nothing is
                // reported twice.
                p.timeout = worker().schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (callbackQueue.remove(p)) {
                            fail(p, new TimeoutException("no reply to " + p.command.cmd + "/" + p.command.sub));
                        }
                        pump();
                    }
                }, COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }
            boolean written;
            try {
                // Blocks the worker for up to WRITE_TIMEOUT_MS. Notifications that arrive
                // meanwhile queue behind this task, so a reply is handled only after the write
                // returns.
                written = write(ch, p.command.encode());
            } catch (InterruptedException e) {
                // Restores the interrupt flag and treats the write as failed.
                Thread.currentThread().interrupt();
                written = false;
            }
            // Undoes the registration above so the failed command neither times out later nor
            // blocks the queue. It then reports IOException, and the loop moves on to the next
            // command.
            if (!written) {
                cancel(p.timeout);
                if (isOadStart) {
                    cancel(oadTimeout);
                    oadCallback = null;
                }
                callbackQueue.remove(p);
                fail(p, new IOException("write failed"));
            }
        }
    }

    private BluetoothGattCharacteristic characteristicFor(DeviceCommand command) {
        switch (command.target) {
            case DeviceCommand.TARGET_OAD_IDENTIFY:
                return oadIdentifyCharacteristic;
            case DeviceCommand.TARGET_OAD_BLOCK:
                return oadBlockCharacteristic;
            default:
                return commandCharacteristic;
        }
    }

    /**
     * 写一个特征并等写完成回调（最多 1 秒；超时按已写出处理，由应答超时兜底）。
     */
    private boolean write(BluetoothGattCharacteristic ch, byte[] value) throws InterruptedException {
        // A local copy, so a concurrent setGatt cannot swap the handle partway through the write.
        BluetoothGatt g = gatt;
        if (g == null || ch == null) {
            return false;
        }
        synchronized (writeLock) {
            writePending = true;
            // Preset to success, so a wait that times out returns true and the reply timeout
            // decides the outcome.
            writeStatus = BluetoothGatt.GATT_SUCCESS;
            ch.setValue(value);
            // A false return means the stack did not accept the write, so no write callback will
            // come.
            if (!g.writeCharacteristic(ch)) {
                writePending = false;
                return false;
            }
            // Uses a deadline rather than a fixed wait, because wait can wake early. For example,
            // woken after 300 ms, it waits 700 ms more.
            long end = System.currentTimeMillis() + WRITE_TIMEOUT_MS;
            while (writePending) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    writePending = false;
                    Log.w(TAG, "no write confirmation");
                    break;
                }
                // wait releases writeLock, so onCharacteristicWrite can take it and clear
                // writePending.
                writeLock.wait(left);
            }
            return writeStatus == BluetoothGatt.GATT_SUCCESS;
        }
    }

    private void handleNotification(String source, byte[] value) {
        // OAD notifications carry no cmd/sub header. The whole value goes to the OAD callback with
        // cmd 0, and sub 0 for Identify or 1 for Block.
        if (GattUuids.OAD_IDENTIFY.equals(source) || GattUuids.OAD_BLOCK.equals(source)) {
            // Any OAD notification stops the acceptance timeout, even when no callback is set.
            cancel(oadTimeout);
            DeviceCallback<BleResponse> cb = oadCallback;
            if (cb != null) {
                succeed(cb, new BleResponse(0, GattUuids.OAD_IDENTIFY.equals(source) ? 0 : 1, value));
            }
            return;
        }
        // Frames need two header bytes. For example, [1,3,a,b,c,d] gives cmd 1, sub 3 and four
        // data bytes.
        if (value.length < 2) {
            Log.w(TAG, "short frame from " + source);
            return;
        }
        // Masking with 0xff reads the bytes as unsigned values, so they compare with the command's
        // cmd and sub.
        int cmd = value[0] & 0xff;
        int sub = value[1] & 0xff;
        byte[] data = new byte[value.length - 2];
        System.arraycopy(value, 2, data, 0, data.length);
        BleResponse response = new BleResponse(cmd, sub, data);

        // Matches by (cmd, sub) only, so the earliest registered command with that pair takes the
        // reply.
        for (Pending p : callbackQueue) {
            if (p.command.cmd == cmd && p.command.sub == sub) {
                if (callbackQueue.remove(p)) {
                    cancel(p.timeout);
                    // A (1,5) reply starts a new holter event transfer, so leftover event bytes
                    // are dropped before the callback runs.
                    if (cmd == 1 && sub == 5) {
                        receiveBuffer.clear();
                    }
                    succeed(p.callback, response);
                    // Sends the next queued command right after the callback, which may itself
                    // have queued more.
                    pump();
                    return;
                }
            }
        }

        // Unmatched holter frames are stored first and then still passed to every listener.
        if (cmd == 1 && sub == 3) {
            onHolterData(data);
        } else if (cmd == 1 && sub == 6) {
            onHolterEvents(data);
        }
        for (BleEventListener l : listeners) {
            try {
                l.onEvent(source, response);
            } catch (Throwable e) {
                Log.e(TAG, "listener failed", e);
            }
        }
    }

    /**
     * Holter 数据帧：点数据（每点 2 字节）从 holterUploadIndex 起接续，追加到 holterEcgId 的心电文件。
     */
    private void onHolterData(byte[] data) {
        long ecgId = AppGlobals.holterEcgId;
        long received = AppGlobals.holterUploadIndex;
        long total = AppGlobals.holterTotal;
        try {
            // Index 0 means a fresh download, so any old file for this record is deleted before
            // the first append.
            if (received == 0) {
                EcgFileUtils.deleteEcgFile(ecgId);
            }
            EcgFileUtils.writeFileToSDCard(BaseApplication.getInstance(), ecgId, data);
        } catch (RuntimeException e) {
            // 不前移 holterUploadIndex：OfflineTestFragment 的看门狗会从这里重新请求
            Log.e(TAG, "cannot store holter data", e);
            return;
        }
        // The index counts points of 2 bytes each. For example, 240 data bytes starting at index
        // 1000 move it to 1120.
        AppGlobals.holterUploadIndex = received + data.length / 2;
        EventBus.getDefault().post(new DeviceStateEvent(41));
        // Fires 70 only on the frame that crosses total, because received must be below total
        // before and at or above it after, so later frames do not repeat the event. A total of 0
        // never completes. Example: total 5000 and received 4900, then 240 bytes give 5020 and the
        // event fires.
        if (total != 0 && received < total && AppGlobals.holterUploadIndex >= total) {
            Log.i(TAG, "holter data complete, ecgId=" + ecgId + " points=" + total);
            EventBus.getDefault().post(new DeviceStateEvent(70));
        }
    }

    /**
     * Holter 事件帧：攒到 (1,5) 应答给出的总字节数（holterTotal）后整体发出。
     */
    private void onHolterEvents(byte[] data) {
        // Bytes beyond the 64 KB capacity are dropped instead of overflowing the buffer.
        receiveBuffer.put(data, 0, Math.min(data.length, receiveBuffer.remaining()));
        long total = AppGlobals.holterTotal;
        // Waits until the position reaches total. For example, a total of 300 with 240-byte frames
        // completes on the second frame, and the bytes past 300 are discarded by clear.
        if (total > 0 && receiveBuffer.position() >= total) {
            // The cast cannot overflow, since total is at most the position, which is at most
            // 65536.
            byte[] events = new byte[(int) total];
            receiveBuffer.flip();
            receiveBuffer.get(events);
            receiveBuffer.clear();
            EventBus.getDefault().post(new DeviceStateEvent(60, events));
        }
    }

    private static void succeed(DeviceCallback<BleResponse> cb, BleResponse response) {
        // Null callbacks are allowed and ignored.
        if (cb == null) {
            return;
        }
        // Catching here keeps a throwing callback from aborting the rest of the current worker
        // task, such as the pump call that follows a reply.
        try {
            cb.onSuccess(response);
        } catch (Throwable e) {
            Log.e(TAG, "onSuccess failed", e);
        }
    }

    private static void fail(Pending p, Throwable error) {
        if (p.callback == null) {
            return;
        }
        try {
            p.callback.onFailure(error);
        } catch (Throwable e) {
            Log.e(TAG, "onFailure failed", e);
        }
    }

    private static void cancel(ScheduledFuture<?> f) {
        if (f != null) {
            // Passing false does not interrupt a timeout task already running; that task's own
            // checks decide whether it still acts.
            f.cancel(false);
        }
    }
}
