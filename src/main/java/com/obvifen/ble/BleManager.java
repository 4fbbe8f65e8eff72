/*
 * Finds the charging stand by scanning for its BLE name, connects over GATT, turns on
 * notifications, and then lets callers write frames and receive parsed replies. The sequence is
 * connect, then a scan result, then connectGatt, then gattCallback discovering services and
 * writing the CCCD; onDescriptorWrite then sets connected and ready and reports success. send
 * queues each write listener in order for onCharacteristicWrite to take, and keeps the response
 * listener that notifications reach. The fields are shared between callers, the main handler and
 * the GATT callbacks, and disconnect or closeGatt resets them.
 */
package com.obvifen.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvifen.event.IntHolder;
import com.obvifen.frame.BleCommand;
import com.obvifen.frame.BleResponse;
import com.obvifen.frame.BleResponseListener;
import com.obvifen.ui.component.BaseApplication;

import org.greenrobot.eventbus.EventBus;

import java.util.LinkedList;
import java.util.UUID;

/**
 * 充电座（"FitPatch-H1"）的蓝牙链路，用于新版充电座的 WiFi 配置。与心贴的 com.obvifen.sdk.ble.BleManager 无关。
 * <p>
 * 充电座有一个服务，内含写特征和通知特征（带 CCCD）。帧为 com.obvifen.frame 的 20 字节格式。
 * 每个通知解析成 frame.BleResponse 交给当前的应答监听（WiFi 列表分多帧到达，所以监听一直保留到下一次 send）：
 * 有效且（type ≠ 2 或 payload[0] 低 4 位为 0）为 success，否则 fail。
 */
public class BleManager {
    private static final String TAG = "StandBleManager";
    public static final String DEVICE_NAME = "FitPatch-H1";
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Delay of the timeout posted in connect: 10000 ms is 10 s, after which a scan that is still
     * current is stopped and reported as error 1.
     */
    private static final long SCAN_PERIOD_MS = 10000;

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one link and its
     * state.
     */
    private static BleManager instance;

    /** 已连接（通知已打开） */
    public boolean connected;
    /** 可以收发指令 */
    public boolean ready;

    /**
     * Null when the Bluetooth system service is missing; each use goes through isBleEnabled first.
     */
    private final BluetoothAdapter adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The live connection, replaced in connectGatt and nulled in closeGatt;
     * onConnectionStateChange compares against it to ignore older connections.
     */
    private BluetoothGatt gatt;
    /**
     * Set only once service discovery has found the write characteristic and the CCCD; send
     * refuses to write while it is null.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Taken and nulled before it is called, in connectFailed and onDescriptorWrite, so one connect
     * attempt reports at most one outcome.
     */
    private BleConnectListener connectListener;
    /**
     * Volatile because send writes it on the caller's thread while onCharacteristicChanged reads
     * it on the GATT callback thread.
     */
    private volatile BleResponseListener responseListener;
    /**
     * FIFO of pending writes, matched one-for-one with onCharacteristicWrite callbacks; every
     * access locks the list itself.
     */
    private final LinkedList<BleWriteListener> writeListeners = new LinkedList<>();
    /**
     * Token for the current scan: results and timeouts act only while it still equals their own
     * callback, so stopScan silences all of them at once.
     */
    private ScanCallback scanCallback;

    public interface BleConnectListener {
        void success();

        /** 1 未扫描到充电座，其他为连接失败 */
        void fail(int error);
    }

    public interface BleWriteListener {
        void success();

        void fail();
    }

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    private BleManager() {
        BluetoothManager manager = (BluetoothManager) BaseApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public boolean isBleEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 扫描充电座（最多 10 秒），连接并打开通知；结果从 GATT 线程回调。
     */
    public void connect(final BleConnectListener listener) {
        // Without an enabled adapter and a scanner, the listener gets error 2 at once and is not
        // stored.
        BluetoothLeScanner scanner = isBleEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            listener.fail(2);
            return;
        }
        // Stops any earlier scan first, so that scan's results and timeout see a different token
        // and do nothing.
        stopScan();
        connectListener = listener;
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                // The device name must match exactly; results that arrive after the scan was
                // stopped fail the token check.
                if (scanCallback == this && DEVICE_NAME.equals(device.getName())) {
                    stopScan();
                    connectGatt(device);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                if (scanCallback == this) {
                    stopScan();
                    // A scan failure reports error 2, the same code as having no scanner.
                    connectFailed(2);
                }
            }
        };
        scanCallback = callback;
        scanner.startScan(callback);
        // For example, if the stand is found at 3 s, stopScan nulls the token, and this check at
        // 10 s fails and does nothing.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scanCallback == callback) {
                    stopScan();
                    connectFailed(1);
                }
            }
        }, SCAN_PERIOD_MS);
    }

    private void stopScan() {
        // Clears the field before stopping the scanner, so callbacks running at the same time
        // already see no current scan.
        ScanCallback callback = scanCallback;
        scanCallback = null;
        if (callback != null && isBleEnabled() && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(callback);
        }
    }

    private void connectGatt(BluetoothDevice device) {
        // Closes any previous connection, so at most one GATT client is held.
        closeGatt();
        gatt = device.connectGatt(BaseApplication.getInstance(), false, gattCallback);
    }

    private void connectFailed(int error) {
        BleConnectListener l = connectListener;
        connectListener = null;
        if (l != null) {
            l.fail(error);
        }
    }

    public void disconnect() {
        stopScan();
        connected = false;
        ready = false;
        connectListener = null;
        responseListener = null;
        synchronized (writeListeners) {
            writeListeners.clear();
        }
        closeGatt();
    }

    private void closeGatt() {
        BluetoothGatt g = gatt;
        gatt = null;
        writeCharacteristic = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    /**
     * 写一帧。写完成回调 writeListener（可为 null），之后的每个通知交给 responseListener。
     */
    public void send(BleCommand command, BleWriteListener writeListener, BleResponseListener listener) {
        // A null listener keeps the previous one, which lets a reply made of several frames keep
        // flowing to the same listener.
        if (listener != null) {
            responseListener = listener;
        }
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic ch = writeCharacteristic;
        // ready is checked too, because gatt is set as soon as the link connects, before
        // notifications are on.
        if (g == null || ch == null || !ready) {
            Log.e(TAG, "send: not connected");
            if (writeListener != null) {
                writeListener.fail();
            }
            return;
        }
        synchronized (writeListeners) {
            // The listener is queued before writing so that the completion callback finds it; a
            // null listener still takes a slot, which keeps later entries matched.
            writeListeners.add(writeListener);
        }
        ch.setValue(command.encode());
        if (!g.writeCharacteristic(ch)) {
            synchronized (writeListeners) {
                // If the write is rejected at once, no callback will follow, so the entry just
                // added is removed and the listener is told the write failed.
                writeListeners.removeLastOccurrence(writeListener);
            }
            if (writeListener != null) {
                writeListener.fail();
            }
        }
    }

    /** WiFi 列表中的一个名称（仅日志） */
    public void handleData(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Each byte becomes two hex digits and a space, so the bytes 0x1A and 0xFF give "1A FF
            // ".
            sb.append(String.format("%02X ", b));
        }
        Log.d(TAG, "wifi name bytes: " + sb);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // gatt is assigned when connectGatt returns, which may be after the first callback
            if (gatt != null && g != gatt) {
                return;
            }
            // Adopts g because the gatt field may still be null here, then starts service
            // discovery.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g;
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop after setup posts IntHolder(1) as a link-lost event; a drop during setup
                // fails the pending connect with error 3.
                boolean wasReady = ready;
                connected = false;
                ready = false;
                closeGatt();
                if (wasReady) {
                    EventBus.getDefault().post(new IntHolder(1));
                } else {
                    connectFailed(3);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
            BluetoothGattCharacteristic write = service == null ? null : service.getCharacteristic(WRITE_UUID);
            BluetoothGattDescriptor cccd = notify == null ? null : notify.getDescriptor(CCCD_UUID);
            // A failed discovery or a missing service, write characteristic, notify characteristic
            // or CCCD all give error 4.
            if (status != BluetoothGatt.GATT_SUCCESS || write == null || cccd == null) {
                Log.e(TAG, "charging stand service not found");
                closeGatt();
                connectFailed(4);
                return;
            }
            writeCharacteristic = write;
            // Notifications are enabled locally and then written to the CCCD; the link becomes
            // ready only when onDescriptorWrite reports success.
            g.setCharacteristicNotification(notify, true);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                closeGatt();
                connectFailed(5);
                return;
            }
            connected = true;
            ready = true;
            BleConnectListener l = connectListener;
            connectListener = null;
            if (l != null) {
                l.success();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteListener l;
            synchronized (writeListeners) {
                // An empty queue means no send is waiting, for example after disconnect cleared
                // it, so the callback is dropped.
                if (writeListeners.isEmpty()) {
                    return;
                }
                l = writeListeners.removeFirst();
            }
            // A null entry came from send with no write listener, and only its slot had to be
            // consumed.
            if (l == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                l.success();
            } else {
                l.fail();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            BleResponseListener l = responseListener;
            if (value == null || l == null) {
                return;
            }
            // Parses a copy, so the response does not share the characteristic's array.
            BleResponse response = new BleResponse(value.clone());
            byte[] payload = response.getPayload();
            // With type 2, payload[0] = 0x10 has a low nibble of 0 and succeeds, while 0x13 fails;
            // a valid frame of any other type always succeeds.
            if (response.isValid() && (response.getType() != 2 || (payload[0] & 0xf) == 0)) {
                l.success(response);
            } else {
                l.fail(response);
            }
        }
    };
}
