/*
 * Runs the app's single Bluetooth LE link to an ECG patch. It scans for devices, opens a GATT
 * connection and finds the command and notify characteristics. Writes and notifications go to a
 * BleDevice that queues commands and answers DeviceCallbacks. A once-per-second timer polls
 * battery; the first answered poll on a link starts a chained read of serial number, model,
 * firmware, ECG parameters and work mode, which ends by storing the patch locally and uploading it
 * through FitPatchSettingService. Four unanswered polls in a row mark the patch lost and reconnect
 * to the saved address. Other methods drive firmware update by OAD blocks, resume a recording and
 * query holter data, reporting through broadcast intents, EventBus events and shared counters in
 * AppGlobals.
 */
package com.obvifen.sdk.ble;

import android.annotation.TargetApi;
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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.obvifen.common.AppGlobals;
import com.obvifen.event.BoolHolder;
import com.obvifen.event.DeviceStateEvent;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.ble.command.DeviceInfoCommands;
import com.obvifen.sdk.ble.command.EcgCommands;
import com.obvifen.sdk.ble.command.OadCommands;
import com.obvifen.sdk.ble.command.system.ReadWorkModeRequest;
import com.obvifen.sdk.ble.command.system.WorkModeCommand;
import com.obvifen.sdk.oad.OadImage;
import com.obvifen.sdk.ecg.DeviceManager;
import com.obvifen.sdk.ecg.EcgTestManager;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.FitPatchService;
import com.obvifen.service.ws.FitPatchSettingService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.ByteArrayUtils;
import com.obvifen.utils.ByteConverter;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefStore;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IllegalFormatCodePointException;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.BytesReader;

/**
 * Used as one shared instance through getInstance(). Fields such as device, gatt, mtu, infoUpdated
 * and connectFailCount are read and written from GATT callbacks, the poll Timer thread and callers
 * alike.
 */
public class BleManager {

    /**
     * Scan window: startScan posts stopScan this many milliseconds after starting, so each scan
     * lasts about 3 s.
     */
    private static final long SCAN_PERIOD_MS = 3000;
    private static BleManager instance = null;
    /**
     * True from startScan until stopScan; a startScan call while it is set returns at once without
     * starting a second scan.
     */
    public boolean scanning;
    /**
     * Created by onConnectionChanged on the first GATT state change and kept across reconnects;
     * most command methods use it directly, so a link must have been attempted before they are
     * called.
     */
    public BleDevice device;
    int deviceState = 1;
    /**
     * Placeholder id with a time-based suffix from 0 to 99; readSerialNumber replaces it with the
     * serial read from the patch.
     */
    public String deviceId = "123456AB" + new Date().getTime() % 100;
    /**
     * Guards the info read chain: readBattery starts readSerialNumber only while this is false and
     * then sets it. It returns to false on disconnect(), on a dropped link and when polling
     * declares the patch lost.
     */
    public boolean infoUpdated = false;
    /**
     * Overwritten on every poll tick by PollTask (5 while an ECG test runs on a connected patch,
     * else 1), so a value set from outside lasts at most one tick.
     */
    public int pollInterval = 2;
    private static final String TAG = "BleManagement";
    /**
     * Results of the current scan, duplicates included; startScan clears it and may seed it with
     * the saved device.
     */
    List<BleDevice> bleDeviceList = new ArrayList<BleDevice>();
    /**
     * Filled step by step by the info read chain; saveDeviceInfo uploads patchInfo and stores
     * dbPatch, then sets dbPatch to null.
     */
    FitpatchModel patchInfo;
    DBFitPatch dbPatch;
    /**
     * Last battery value, taken from the first byte of the patch's reply, or -10 when no patch is
     * connected; broadcastBattery sends it.
     */
    private int battery;
    /**
     * Class handed to LogUtil.saveLog by the callbacks in resumeRecording.
     */
    private Class clazz = this.getClass();
    /**
     * Current GATT client; both connect paths close any earlier client before replacing it, and
     * disconnect() closes and clears it.
     */
    private BluetoothGatt gatt;
    /**
     * Timer thread running PollTask; null after stopPollTimer.
     */
    Timer timer;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by findCharacteristics to the last characteristic whose properties are exactly notify,
     * and subscribed to in onServicesFound.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Double-checked creation under the class lock; the first call builds the manager, which also
     * starts the battery poll timer.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Building the manager takes the adapter and scanner and starts polling at once, so polling
     * runs from the first getInstance() call until stopPollTimer is called.
     */
    public BleManager() {
        initBluetooth();
    }

    @TargetApi(21)
    private void initBluetooth() {
        // Uses the application context from BaseApplication rather than any activity.
        bluetoothManager = (BluetoothManager) BaseApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        scanner = adapter.getBluetoothLeScanner();
        startPollTimer();
    }

    /**
     * Starting at 3 makes getMtu() return 0, which the class treats as no MTU negotiated yet;
     * onMtuChanged stores the raw ATT MTU and disconnect() puts 3 back.
     */
    private int mtu = 3; // getMtu() returns mtu - 3
    /**
     * Counts battery polls sent since the last answer: readBattery adds one before sending and a
     * successful reply resets it, so it reaches 4 after four polls in a row go unanswered.
     */
    private int connectFailCount = 0;

    /**
     * GATT callbacks shared by every connection this manager opens; each forwards to the manager
     * or to the BleDevice.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt newGatt, int status, int newState) {
            super.onConnectionStateChange(newGatt, status, newState);
            // Connects and drops both go through onConnectionChanged, which also broadcasts the
            // new state.
            onConnectionChanged(newGatt, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.e("onMtuChanged", " -------------- onMtuChanged");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("BleService", " -------------- onMtuChanged success MTU = " + mtu);
                // Only a successful exchange is stored; an MTU of 247, for example, makes getMtu()
                // return 244 payload bytes, while the default 23 gives 20.
                setMtu(mtu);
                // An MTU above the default 23 marks the patch as the newer protocol in
                // preferences; PollTask reads this flag when deciding whether to poll battery.
                if (mtu > 23) {
                    PrefStore.setBleNewVersion(BaseApplication.getInstance(), true);
                } else {
                    PrefStore.setBleNewVersion(BaseApplication.getInstance(), false);
                }
            } else {
                Log.e("BleService", "-------------- onMtuChanged fail ");
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.e(TAG, "device1 onServicesDiscovered");
            // A failed discovery is only logged; the link stays open with no characteristics
            // recorded.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onServicesDiscovered received: " + status);
            } else {
                BluetoothDevice currentDevice = gatt.getDevice();
                // The name comes from saved preferences, not from the remote device, while the
                // address comes from the live connection.
                device.name = PrefStore.getBleName(BaseApplication.getInstance());
                device.address = currentDevice.getAddress();
                onServicesFound(gatt);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Write results and notifications are handed to the BleDevice, which matches them to
            // its queued commands and callbacks.
            device.onCharacteristicWrite(characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            device.onCharacteristicChanged(characteristic);
        }
    };

    public boolean isConnected() {
        // Connected means BleDevice.state is 1; this class sets 0 when the link drops or polls go
        // unanswered, and 2 in disconnect().
        return device != null && device.state == 1;
    }

    /**
     * Opens a direct link (autoConnect false) to a scanned device, closing the earlier client
     * first so only one GATT client is held.
     */
    private void connectDevice(BluetoothDevice device) {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        gatt = device.connectGatt(BaseApplication.getInstance(), false, gattCallback);

    }

    public boolean isBluetoothEnabled() {
        // False when the device has no adapter or Bluetooth is off.
        return adapter != null && adapter.isEnabled();
    }

    public boolean disableBluetooth() {
        return adapter.disable();
    }

    /**
     * Asks for an MTU of num, waits 1 s for onMtuChanged, and if no change arrived lowers the
     * request by 10 and tries again while it stays above 100. Any successful change, even to 23,
     * makes getMtu() non-zero and returns true. From 253 the tries are 253, 243 and so on down to
     * 103, sixteen in all, so the calling thread can block for about 16 s. It returns false at
     * once before Lollipop, when not connected or with no client.
     */
    public boolean requestMtu(int num) {
        while (num > 100) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !isConnected() || gatt == null) {
                return false;
            }
            gatt.requestMtu(num);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            if (getMtu() != 0) {
                return true;
            }
            num -= 10;
            Log.e("--------------", "------------------------  initNum " + num + "  curMtu = " + getMtu());
        }
        return false;
    }

    /**
     * Usable ATT payload: the MTU minus the 3-byte ATT header, with 0 meaning not negotiated.
     */
    public int getMtu() {
        return (mtu - 3);
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    @TargetApi(21)
    public void startScan(final ScanListener scanlistener) {
        Log.i("ScanDevice", "扫描。。。。。。。。。。。。");
        if (scanning) {
            Log.e("ScanDevice", "正在扫描");
            return;
        }
        adapter = bluetoothManager.getAdapter();
        scanner = adapter.getBluetoothLeScanner();
        deviceState = 1;

        bleDeviceList.clear();
        scanning = true;
        String bleName = PrefStore.getBleName(BaseApplication.getInstance());
        if (!TextUtils.isEmpty(bleName)) {
            BleDevice bleDevice = new BleDevice();
            bleDevice.name = bleName;
            bleDevice.address = PrefStore.getBleAddress(BaseApplication.getInstance());
            bleDeviceList.add(bleDevice);
        }
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                final String address = device.getAddress();
                final String name = device.getName();
                // Only devices whose advertised name contains this text are added; other results
                // still trigger a report of the current list below.
                if (name != null && name.contains("FitPatch")) {
                    ScanRecord sd = result.getScanRecord();
                    String MFG = "";
                    // Takes the first manufacturer-specific entry and decodes up to 12 bytes from
                    // offset 6 as characters. With 10 bytes of data, for example, 4 bytes are
                    // copied and the other 8 stay zero and become NUL characters; with exactly 6
                    // bytes all 12 are NUL.
                    SparseArray<byte[]> manufacturerData = sd != null ? sd.getManufacturerSpecificData() : null;
                    byte[] info = (manufacturerData != null && manufacturerData.size() > 0) ? manufacturerData.valueAt(0) : null;
                    if (info != null && info.length >= 6) {
                        byte[] mfgBytes = new byte[12];
                        System.arraycopy(info, 6, mfgBytes, 0, Math.min(info.length - 6, mfgBytes.length));
                        MFG = bytesToAscii(mfgBytes);
                    }

                    final BleDevice bleDevice = new BleDevice();
                    bleDevice.bluetoothDevice = device;
                    bleDevice.name = name;
                    bleDevice.address = address;
                    bleDevice.rssi = result.getRssi();
                    bleDevice.manufacturerInfo = MFG;
                    // Every matching result is appended, so the same patch appears many times
                    // here; only the copy below is deduplicated.
                    bleDeviceList.add(bleDevice);
                }

                // A fresh list for each report, so the listener never holds bleDeviceList itself.
                // removeDuplicates keeps the first entry per name, so the saved entry from
                // preferences wins over a scan result with the same name, and the sort then uses
                // BleDevice's own ordering.
                List<BleDevice> list = new ArrayList<>();
                if (bleDeviceList.size() > 0) {
                    list.addAll(removeDuplicates(bleDeviceList));
                    Collections.sort(list);
                } else {
                    Log.e(this.getClass().getSimpleName(), "bleDeviceList is empty");
                }
                scanlistener.onScanResult(list);
            }

            @Override
            public void onBatchScanResults(final List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                scanlistener.onScanFailed(errorCode);
            }
        };

        // The same callback object is passed to stopScan after SCAN_PERIOD_MS, as the scanner
        // identifies the scan to stop by its callback.
        scanner.startScan(callback);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan(callback);
            }
        }, SCAN_PERIOD_MS);

    }

    /**
     * Turns each byte into one char through String.format("%c"). Formatter accepts a byte only
     * when it is a valid code point, so any byte from 0x80 up (negative in Java) throws
     * IllegalFormatCodePointException and the whole result becomes an empty string; zero bytes
     * become NUL characters.
     */
    public static String bytesToAscii(byte[] bytes) {
        try {
            StringBuilder stringBuilder = new StringBuilder(bytes.length);
            for (byte byteChar : bytes) {
                stringBuilder.append(String.format("%c", byteChar));
            }
            return stringBuilder.toString();
        } catch (IllegalFormatCodePointException e) {
            Log.e("ScanRecord", "asciiToString ERROR:" + e.getMessage());
            return "";
        }
    }


    /**
     * Two uppercase hex digits per byte, high nibble first; masking with 0xFF stops a negative
     * byte from sign-extending, so 0xA5 gives "A5" instead of an out-of-range index.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Deduplicates through a TreeSet whose comparator compares names, so two devices with equal
     * names count as one and the one added first is kept. The returned list is in name order. When
     * either side is null the comparator returns -1, so null elements are never merged.
     */
    public List<BleDevice> removeDuplicates(List<BleDevice> list) {
        Set<BleDevice> set = new TreeSet<>(new Comparator<BleDevice>() {
            @Override
            public int compare(BleDevice o1, BleDevice o2) {

                return compareDevices(o1, o2);
            }

            public int compareDevices(BleDevice bleDevice, BleDevice bleDevice2) {
                if (bleDevice != null && bleDevice2 != null) {
                    return bleDevice.name.compareTo(bleDevice2.name);
                }
                return -1;
            }
        });
        set.addAll(list);

        return new ArrayList<>(set);
    }

    @TargetApi(21)
    public void stopScan(final ScanCallback callback) {
        // Cleared first so a new scan can start even when the scanner call below is skipped
        // because Bluetooth is off.
        scanning = false;
        if (adapter.isEnabled()) {
            scanner.stopScan(callback);
        }
        Log.i("ScanDevice", "停止扫描");
    }

    /**
     * Reconnects by address with autoConnect true, so Android keeps the request pending until the
     * patch is in range; the earlier client is closed first so only one is held.
     */
    public void connect(final String address) {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        gatt = adapter.getRemoteDevice(address).connectGatt(BaseApplication.getInstance(), true, gattCallback);
    }

    /**
     * Ends the link on purpose. The device is marked 2, which isConnected() treats as not
     * connected, and its pending commands, callbacks, listeners (deviceStateListener included) and
     * receive buffer are dropped so nothing queued is sent on a later link. The client is then
     * closed, getMtu() returns to 0 and infoUpdated and the new-version flag are cleared, so the
     * next link renegotiates the MTU and rereads the patch info.
     */
    public void disconnect() {
        if (device != null) {
            device.state = 2;
            device.commandQueue.clear();
            device.callbackQueue.clear();
            device.listeners.clear();
            device.receiveBuffer.clear();
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        Log.e(TAG, " mtu change BleManagement disconnectBle");
        setMtu(3);
        infoUpdated = false;
        PrefStore.setBleNewVersion(BaseApplication.getInstance(), false);
    }

    /**
     * Registered once, when the BleDevice is created; keeps its state in step with
     * onServicesFound's onConnected and with drops.
     */
    private BleEventListener deviceStateListener = new BleEventListener() {
        @Override
        public void onConnected() {
            device.state = 1;
            Log.e(TAG, "bleName----" + device.name);
        }

        @Override
        public void onDisconnected() {
            device.state = 0;
        }

        @Override
        public void onError() {

        }
    };

    /**
     * Creates the BleDevice on the first state change, using the gatt field that connectGatt
     * returned. On connect it hands that client to the device, marks it connected and starts
     * service discovery, which ends in onServicesFound. On a drop it marks the device 0, closes
     * the client that reported it and tells each listener, catching errors so one failing listener
     * does not stop the rest. Every call, whatever the new state, ends with a connect-state
     * broadcast.
     */
    private void onConnectionChanged(BluetoothGatt newGatt, int newState) {
        if (device == null) {
            device = new BleDevice(gatt);
            device.addListener(deviceStateListener);
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.e(TAG, "device1 onConnectionStateChange  success");
            device.setGatt(gatt);
            device.state = 1;
            newGatt.discoverServices();
        }
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.e(TAG, "device1 onConnectionStateChange    fail");

            device.state = 0;
            // the next link reads the patch again and broadcasts Flag 1, whoever reconnects
            infoUpdated = false;
            newGatt.close();
            for (BleEventListener l : device.listeners) {
                try {
                    l.onDisconnected();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        broadcastConnectState();
    }

    /**
     * If the needed characteristics exist, subscribes to notifications and tells each listener the
     * patch is connected; otherwise the link is torn down through disconnect().
     */
    private void onServicesFound(BluetoothGatt newGatt) {
        if (findCharacteristics(newGatt.getServices())) {
            setNotification(notifyCharacteristic, true);
            Log.e(TAG, "onServicesDiscovered");
            for (BleEventListener l : device.listeners) {
                try {
                    l.onConnected();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else {
            disconnect();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected boolean findCharacteristics(List<BluetoothGattService> gattServices) {
        boolean flag = false;
        if (gattServices == null) {
            return false;
        }
        for (BluetoothGattService gattService : gattServices) {
            String serviceName = GattUuids.lookup(gattService.getUuid().toString(), null);
            if (serviceName == null) {
                continue;
            }
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                if (gattCharacteristic.getUuid().equals(GattUuids.COMMAND_CHARACTERISTIC)) {
                    device.commandCharacteristic = gattCharacteristic;
                    flag = true;
                } else if (gattCharacteristic.getUuid().toString().equals(GattUuids.OAD_IDENTIFY)) {
                    device.oadIdentifyCharacteristic = gattCharacteristic;
                } else if (gattCharacteristic.getUuid().toString().equals(GattUuids.OAD_BLOCK)) {
                    device.oadBlockCharacteristic = gattCharacteristic;
                } else if (gattCharacteristic.getUuid().toString().equals(GattUuids.OAD_CONTROL) || gattCharacteristic.getUuid().toString().equals(GattUuids.OAD_CONTROL_ALT)) {
                    device.oadControlCharacteristic = gattCharacteristic;
                }
                // property 16 is PROPERTY_NOTIFY only
                if (gattCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                    notifyCharacteristic = gattCharacteristic;
                    flag = true;
                }
            }
        }
        return flag;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean value) {
        if (gatt == null) {
            Log.e(TAG, "BluetoothAdapter not initialized");
            return;
        }
        gatt.setCharacteristicNotification(characteristic, value);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG));
        if (value) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        gatt.writeDescriptor(descriptor);
    }

    /**
     * First link of the info read chain: each step enqueues one command and on success calls the
     * next, from serial number through model, firmware version, ECG parameters and work mode to
     * the filter and saveDeviceInfo. A failure ends the chain except at work mode, which falls
     * through to writing the filter. New patchInfo and dbPatch objects are made here so values
     * from an earlier patch are not mixed in.
     */
    public void readSerialNumber() {
        this.patchInfo = new FitpatchModel();
        this.dbPatch = new DBFitPatch();
        //获取设备id
        device.enqueueCommand(new DeviceInfoCommands.SerialNumberCommand(), new DeviceCallback() {

            @Override
            public void onSuccess(Object data) {
                handleResponse((BleResponse) data);
            }

            private void handleResponse(BleResponse response) {
                // Each response byte becomes one char, so the serial number is the raw payload
                // read as text; it also replaces the placeholder deviceId.
                BytesReader reader = new BytesReader(response.getData());
                byte[] bytes = reader.readBytes(0, reader.getBytesLenght());
                StringBuilder stringBuilder = new StringBuilder(bytes.length);
                for (byte byteChar : bytes) {
                    stringBuilder.append(String.format("%c", byteChar));
                }
                patchInfo.serialNumber = stringBuilder.toString();
                dbPatch.setSerialNumber(stringBuilder.toString());
                deviceId = stringBuilder.toString();
                Log.e("    onSuccess123    ", " SysGetDeviceId    " + stringBuilder.toString());
                readModel();

            }

            @Override
            public void onFailure(Throwable error) {
                LogUtil.saveLog(this.getClass(), null, "SysGetDeviceId", "fail because of: " + error.getMessage());
                Log.e("    onFailure    ", " SysGetDeviceId    " + error.toString());
            }
        });
    }


    /**
     * The model text read here steers later steps: saveDeviceInfo checks it for "V1.1" and "V1.0",
     * and the stored local record that prepareUpload reads carries it too.
     */
    private void readModel() {
        device.enqueueCommand(new DeviceInfoCommands.ModelCommand(), new DeviceCallback() {

            @Override
            public void onSuccess(Object data) {
                handleResponse((BleResponse) data);
            }

            private void handleResponse(BleResponse response) {
                BytesReader reader = new BytesReader(response.getData());
                byte[] bytes = reader.readBytes(0, reader.getBytesLenght());
                StringBuilder stringBuilder = new StringBuilder(bytes.length);
                for (byte byteChar : bytes) {
                    stringBuilder.append(String.format("%c", byteChar));
                }

                patchInfo.model = stringBuilder.toString();
                dbPatch.setModel(stringBuilder.toString());
                Log.e("    onSuccess    ", stringBuilder.toString());

                readFirmwareVersion();


            }

            @Override
            public void onFailure(Throwable error) {
                error.toString();
                Log.e("    onFailure    ", " SysGetHardwareNumber");
                LogUtil.saveLog(this.getClass(), null, "SysGetHardwareNumber", "fail because of: " + error.getMessage());
            }
        });
    }

    private void readFirmwareVersion() {
        device.enqueueCommand(new DeviceInfoCommands.FirmwareCommand(), new DeviceCallback() {

            @Override
            public void onSuccess(Object data) {
                handleResponse((BleResponse) data);
            }

            private void handleResponse(BleResponse response) {
                BytesReader reader = new BytesReader(response.getData());
                byte[] bytes = reader.readBytes(0, reader.getBytesLenght());
                // Zero bytes are skipped, so a padded reply such as 'V', '1', 0, 0 gives "V1".
                StringBuilder stringBuilder = new StringBuilder();
                for (byte byteChar : bytes) {
                    if (byteChar != 0) {
                        stringBuilder.append(String.format("%c", byteChar));
                    }
                }
                patchInfo.firmwareVersion = stringBuilder.toString();
                patchInfo.name = device.name;
                dbPatch.setFirmwareVersion(stringBuilder.toString());
                Log.e("    onSuccess    ", stringBuilder.toString());
                readEcgParams();
            }

            @Override
            public void onFailure(Throwable error) {
                error.toString();
                Log.e("    onFailure    ", " SysGetFirewareNumber");
                LogUtil.saveLog(this.getClass(), null, "SysGetFirewareNumber", "fail because of: " + error.getMessage());
            }
        });
    }

    /**
     * Payload layout read below: byte 0 type, bytes 1–2 a big-endian divisor, byte 3 a shift,
     * bytes 4–5 a big-endian sample rate.
     */
    private void readEcgParams() {
        device.enqueueCommand(new EcgCommands.EcgParamsCommand(), new DeviceCallback() {

            @Override
            public void onSuccess(Object data) {
                handleResponse((BleResponse) data);
            }

            private void handleResponse(BleResponse response) {
                int type;
                BytesReader reader = new BytesReader(response.getData());
                byte[] params = reader.readBytes(0, reader.getBytesLenght());
                type = params[0];
                // Resolution is (2 << byte 3) divided by the divisor in integer maths; byte 3 = 10
                // gives 2048, and a divisor of 0x0008 then gives 256. Sample-rate bytes 0x01, 0xF4
                // give 500.
                int ecgsen = 2 << params[3];
                int ecgResolution = ecgsen / (((params[1] & 0xff) << 8) + (params[2] & 0xff));
                int samplerate = ((params[4] & 0xff) << 8) + (params[5] & 0xff);
                Log.e("    onSuccess    ", type + " " + ecgResolution + " " + samplerate + " ");

                dbPatch.setEcgType(type);
                dbPatch.setEcgResolution(ecgResolution);
                dbPatch.setEcgSampeRate(samplerate);

                readWorkMode();
            }

            @Override
            public void onFailure(Throwable error) {
                LogUtil.saveLog(this.getClass(), null, "GetEcgPara", "fail because of: " + error.getMessage());
                Log.e("    onFailure    ", " GetEcgPara");
            }
        });
    }

    /**
     * Reads the first reply byte as unsigned. Mode 2 records filter strength 1 without writing it
     * and saves; any other mode, and a failed read, go to setEcgFilter, whose success saves.
     */
    public void readWorkMode() {
        device.enqueueCommand(new ReadWorkModeRequest(), new DeviceCallback() {

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onSuccess(Object data) {
                handleResponse((BleResponse) data);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            private void handleResponse(BleResponse response) {
                byte[] params = response.getData();
                BytesReader reader = new BytesReader(params);
                int workMode = reader.readByte() & 0xff;
                Log.i(TAG, "WorkMode=" + workMode);

                if (workMode == 2) {
                    patchInfo.highPassFilterValue = (byte) 1;
                    dbPatch.setEcgFilterStrength((byte) 1);
                    saveDeviceInfo();
                } else {
                    setEcgFilter();
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onFailure(Throwable error) {
                setEcgFilter();
            }
        });
    }

    /**
     * Reads the filter byte; a non-zero byte also sets patchInfo's high-pass value to 1, and the
     * local record ends with the raw byte before it is saved.
     */
    private void readEcgFilter() {
        device.enqueueCommand(new EcgCommands.EcgFilterReadCommand(), new DeviceCallback() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onSuccess(Object data) {
                handleResponse((BleResponse) data);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            private void handleResponse(BleResponse response) {
                byte[] params = response.getData();
                Log.e("onSuccess GetEcgFilter ", params[0] + " ");
                if (params[0] == 0) {
                    dbPatch.setEcgFilterStrength((byte) 0);
                } else {
                    dbPatch.setEcgFilterStrength((byte) 1);
                    patchInfo.highPassFilterValue = (byte) 1;
                }
                dbPatch.setEcgFilterStrength(params[0]);
                saveDeviceInfo();
            }

            @Override
            public void onFailure(Throwable error) {
                LogUtil.saveLog(this.getClass(), null, "GetEcgFilter", "fail because of: " + error.getMessage());
                Log.e("onFailure GetEcgFilter ", "GetEcgFilter");
            }
        });
    }

    /**
     * Writes filter byte 1 to the patch; only a successful write records strength 1 and calls
     * saveDeviceInfo, so after a failed write this link stores and uploads nothing.
     */
    public void setEcgFilter() {
        byte[] data = new byte[]{0x01};
        device.enqueueCommand(new EcgCommands.EcgFilterWriteCommand(data), new DeviceCallback() {

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onSuccess(Object data) {
                handleResponse((BleResponse) data);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            private void handleResponse(BleResponse response) {
                patchInfo.highPassFilterValue = (byte) 1;
                dbPatch.setEcgFilterStrength((byte) 1);
                saveDeviceInfo();
                Log.e(TAG, "onSuccess SetEcgFilter ");
            }

            @Override
            public void onFailure(Throwable error) {
                LogUtil.saveLog(this.getClass(), null, "SetEcgFilter", "fail because of: " + error.getMessage());
                Log.e(TAG, "onFailure SetEcgFilter fail");
            }
        });
    }

    /**
     * Sends the pace setting as one byte; byteValue keeps only the low 8 bits, so 1 stays 1 and
     * 257 also becomes 1. Success and failure are only logged.
     */
    public void setPaceParams(final Integer pace) {
        byte[] data = new byte[1];
        data[0] = pace.byteValue();
        device.enqueueCommand(new EcgCommands.PaceCommand(data), new DeviceCallback() {
            @Override
            public void onSuccess(Object data) {
                handleResponse((BleResponse) data);
            }

            private void handleResponse(BleResponse response) {
                Log.d(TAG, "Set Pace success state=" + String.valueOf(pace));
            }

            @Override
            public void onFailure(Throwable error) {
                LogUtil.saveLog(this.getClass(), null, "SetEcgPACEPara", "fail because of: " + error.getMessage());
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void saveDeviceInfo() {
        patchInfo.name = device.name;
        patchInfo.mac = device.address;
        // The power-line filter value is always sent as 50 here.
        patchInfo.powerFrequencyFilter = (byte) 50;
        new FitPatchSettingService(BaseApplication.getInstance()).setFitpatchInfo(patchInfo, new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                handleResponse((AsynClient.HttpResponse) data);
            }

            private void handleResponse(AsynClient.HttpResponse response) {
                LogUtil.saveLog(this.getClass(), null, "updateFitPatchPara success", "name " + patchInfo.name + ",mac " + patchInfo.mac);
                Log.e("上传服务器  \u8bbe\u5907\u8bbe\u7f6e\u4fe1\u606fonSuccess", " !");
            }

            @Override
            public void onFailure(String msg, Throwable error) {
                LogUtil.saveLog(this.getClass(), null, "updateFitPatchPara", "fail because of: " + msg);
                Log.e("上传服务器  \u8bbe\u5907\u8bbe\u7f6e\u4fe1\u606fonFailure", msg.toString());

            }
        });

        dbPatch.setUsedTime(new Date().getTime());
        dbPatch.setDeviceName(device.name);
        dbPatch.setDeviceAdress(device.address);
        FitpatchDaoOpe.insertData(BaseApplication.getInstance(), dbPatch);
        Log.e(this.getClass().getSimpleName(), "心贴参数 存入  本地数据库 " + dbPatch.toString());

        // Set to null once stored; readSerialNumber creates the next one.
        dbPatch = null;
        List<DBFitPatch> list = FitpatchDaoOpe.queryAll(BaseApplication.getInstance());
        for (int i = 0; i < list.size(); i++) {
            Log.e(this.getClass().getSimpleName(), list.get(i).getDeviceName() + "   " + list.get(i).getDeviceAdress() + " " + list.get(i).getSerialNumber() + " " + list.get(i).getEcgFilterStrength() + " " + list.get(i).getEcgPACEState() + " " + list.get(i).getEcgResolution() + " " + list.get(i).getEcgSampeRate());
        }
        // Holter handling below runs only when AppGlobals.bleHolterEnabled is set.
        if (!AppGlobals.bleHolterEnabled) {
            return;
        }
        // A V1.1 patch with no MTU yet gets one requested here, blocking this thread for up to
        // about 16 s. Only once getMtu() is non-zero does prepareUpload(false) run, which checks
        // for data without requesting it.
        if (getMtu() == 0 && patchInfo.model.contains("V1.1")) {
            requestMtu(253);
        }
        if (getMtu() != 0) {
            prepareUpload(false);
        }
        // A V1.0 model resets holter id, total and upload index to 0; each is assigned only when
        // not already zero.
        if (patchInfo.model.contains("V1.0")) {
            if (AppGlobals.holterEcgId.intValue() != 0) {
                AppGlobals.holterEcgId = 0L;
            }
            if (AppGlobals.holterTotal.intValue() != 0) {
                AppGlobals.holterTotal = 0L;
            }
            if (AppGlobals.holterUploadIndex.intValue() != 0) {
                AppGlobals.holterUploadIndex = 0L;
            }
        }
    }

    /**
     * Cancels and forgets both the task and the timer; a cancelled TimerTask cannot be scheduled
     * again, so both are nulled and startPollTimer builds new ones.
     */
    public void stopPollTimer() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    PollTask pollTask;
    /**
     * Ticks since the last poll action; PollTask sets it to 0 after acting and then adds one.
     */
    private int pollTick = 0;

    /**
     * Runs PollTask every 1000 ms after a 500 ms delay. Scheduling a TimerTask that is already
     * scheduled throws IllegalStateException, so starting again needs stopPollTimer first.
     */
    public void startPollTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (pollTask == null) {
            pollTask = new PollTask();
        }
        timer.schedule(pollTask, 500, 1000);
    }

    /**
     * Runs on the Timer thread once a second and acts only when pollTick is a multiple of
     * pollInterval. With interval 5 it acts at tick 0, the tick becomes 1, ticks 1 to 4 are
     * skipped and tick 5 acts again, so battery is polled every 5 s during a running test on a
     * connected patch and every second otherwise.
     */
    class PollTask extends TimerTask {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {
            if (DeviceManager.getInstance().isRunning() && isConnected()) {
                pollInterval = 5;
            } else {
                pollInterval = 1;
            }

            if (pollTick % pollInterval == 0) {
                if (device != null) {
                    Log.e(TAG, "currentBleDevice = " + device.state + " curMTU = " + getMtu() + " isNew = " + PrefStore.isBleNewVersion(BaseApplication.getInstance()));
                }
                // battery is not polled while holter data is pending on a connected patch with a usable MTU
                boolean isReadable = !AppGlobals.bleHolterEnabled
                        || AppGlobals.holterTotal.intValue() == 0
                        || (device != null && device.state == 0)
                        || (PrefStore.isBleNewVersion(BaseApplication.getInstance()) && getMtu() == 0);
                if (isReadable) {
                    readBattery();
                } else {
                    // While polling is paused the miss count is cleared, so a long holter transfer
                    // never counts toward a lost patch.
                    connectFailCount = 0;
                }

                // Lost means four polls in a row unanswered. In holter mode the same conditions
                // that allow a poll must also hold, so a paused poll never declares loss.
                boolean batteryLost = (connectFailCount >= 4);
                if (AppGlobals.bleHolterEnabled) {
                    batteryLost = (connectFailCount >= 4) && (AppGlobals.holterTotal.intValue() == 0 || (device != null && device.state == 0) || (PrefStore.isBleNewVersion(BaseApplication.getInstance()) && getMtu() == 0));
                }
                // Marks the patch disconnected, broadcasts that, clears infoUpdated so the next
                // answer rereads the info, and reconnects to the saved address when Bluetooth is
                // on and the address is not empty.
                if (batteryLost) {
                    Log.e(TAG, "连续" + connectFailCount + "次获取电量失败 mtu");
                    connectFailCount = 0;
                    if (device != null) {
                        device.state = 0;
                    }
                    broadcastConnectState();
                    infoUpdated = false;
                    final String address = PrefStore.getBleAddress(BaseApplication.getInstance());
                    if (BleManager.getInstance().isBluetoothEnabled()) {
                        if (!TextUtils.isEmpty(address)) {
                            Log.d(TAG, "重连设备 " + address);
                            connect(address);
                        } else {
                            Log.d(TAG, "Connected ble auto,but address is invalid");
                        }
                    } else {
                        Log.d(TAG, "Connected ble auto,but mobile bluetooth is disable");
                    }
                }
                pollTick = 0;
            }
            pollTick += 1;
        }
    }

    /**
     * Counts a miss before sending, so a poll that is never answered stays counted. With a
     * connected device it enqueues a battery read; with no device or no link it reports -10 at
     * once.
     */
    private void readBattery() {
        connectFailCount += 1;
        if (device != null && isConnected()) {
            device.enqueueCommand(new DeviceInfoCommands.BatteryCommand(), new DeviceCallback() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public void onSuccess(Object data) {
                    handleResponse((BleResponse) data);
                }

                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                private void handleResponse(BleResponse response) {
                    // An answer proves the link, so the device is marked connected even if a drop
                    // had set it to 0.
                    device.state = 1;
                    // The signed first byte of the reply; a byte of 0x64 reads as 100.
                    battery = response.getData()[0];
                    Log.e(TAG, "获取电量成功，设备电量--" + battery + ",updateInfo = " + infoUpdated);
                    // The first answer on a link starts the info read chain, posts
                    // BoolHolder(true), sets infoUpdated so the chain runs once, and sends the
                    // connect-state broadcast with Flag 1. If DeviceManager reports a running test
                    // in work mode 1, the recording is resumed on the patch.
                    if (!infoUpdated) {
                        LogUtil.saveLog(BleManager.class, null, "Battery Readable", "");
                        EventBus.getDefault().post(new BoolHolder(true));
                        readSerialNumber();
                        infoUpdated = true;
                        Log.d(TAG, "Send broadcastConnectStateChange");
                        Intent mIntent = new Intent("com.bleDevice.connectedState");
                        mIntent.putExtra("Flag", 1);
                        BaseApplication.getInstance().sendBroadcast(mIntent);
                        if (DeviceManager.getInstance().isRunning() && DeviceManager.getInstance().device.getWorkMode() == 1) {
                            resumeRecording();
                        }
                    }
                    connectFailCount = 0;
                    broadcastBattery();
                    BaseApplication.getInstance().setBattery(battery);
                    // Holter mode needs a negotiated MTU, so one is requested here when none is
                    // set; requestMtu blocks the callback's thread while it retries.
                    if (getMtu() == 0 && AppGlobals.bleHolterEnabled) {
                        requestMtu(253);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    Log.e(TAG, "获取电量失败" + connectFailCount + "次");
                    // A failure reports -10 only when the link is also gone; otherwise the miss
                    // stays counted for PollTask.
                    if (device == null || !isConnected()) {
                        battery = -10;
                        BaseApplication.getInstance().setBattery(battery);
                        broadcastBattery();
                    }

                }
            });
        } else if (device == null || !isConnected()) {
            battery = -10;
            BaseApplication.getInstance().setBattery(battery);
            broadcastBattery();
        }

    }

    /**
     * Sends three commands in strict order, each only after the previous one succeeds: pace (1 if
     * the user has a pacemaker, else 0), work mode 0, then power 1 with the current record id. A
     * failure at any step stops the sequence and is logged with the record id, which is read
     * before the first send.
     */
    public void resumeRecording() {
        byte[] pace = new byte[1];
        if (BaseApplication.getInstance().getUserModel().isPaceMaker) {
            pace[0] = 0x01;
        } else {
            pace[0] = 0x00;
        }

        final byte[] workMode = {0x00};
        final byte[] power = {0x01};
        final int recordId = DeviceManager.getInstance().device.mCurrentRecord.id;
        device.enqueueCommand(new EcgCommands.PaceCommand(pace), new DeviceCallback() {
            @Override
            public void onSuccess(Object data) {
                handleResponse((BleResponse) data);
            }

            private void handleResponse(BleResponse response) {
                device.enqueueCommand(new WorkModeCommand(workMode), new DeviceCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        handleResponse((BleResponse) data);
                    }

                    private void handleResponse(BleResponse response2) {
                        device.enqueueCommand(new EcgCommands.PowerCommand(power, recordId), new DeviceCallback() {
                            @Override
                            public void onSuccess(Object data) {
                                handleResponse((BleResponse) data);
                            }

                            private void handleResponse(BleResponse response) {
                                Log.d(TAG, "继续测量发送Power指令成功");
                                LogUtil.saveLog(clazz, String.valueOf(recordId), "ECG Record Begin", "Send Power Cmd To Continue Test success");
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                Log.d(TAG, "继续测量发送Power指令失败");
                                LogUtil.saveLog(clazz, String.valueOf(recordId), "ECG Record Begin", "Send Power Cmd To Continue Test fail");
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.d(TAG, "继续测量发送WorkMode指令失败");
                        LogUtil.saveLog(clazz, String.valueOf(recordId), "ECG Record Begin", "Send WorkMode Cmd To Continue Test fail");
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                Log.d(TAG, "继续测量发送Pace指令失败");
                LogUtil.saveLog(clazz, String.valueOf(recordId), "ECG Record Begin", "Send Pace Cmd To Continue Test fail");
            }

        });
    }

    /**
     * Sends the connect-state action with no extras; the info chain in readBattery sends the same
     * action with Flag 1.
     */
    public void broadcastConnectState() {
        Intent mIntent = new Intent("com.bleDevice.connectedState");
        BaseApplication.getInstance().sendBroadcast(mIntent);
        Log.i(TAG, "broadcastConnectStateChange");
    }

    /**
     * Sends the current battery value, -10 meaning no connected patch, under the extra key shown.
     */
    public void broadcastBattery() {
        Intent mIntent = new Intent("com.bleDevice.battery");
        mIntent.putExtra("com.controller.EXTRA_DATA", battery);
        BaseApplication.getInstance().sendBroadcast(mIntent);
        Log.i(TAG, "broadcastBattery battery=" + battery);
    }

    /**
     * Firmware update results: onProgress gives a percentage, onFinished comes when the patch
     * reports the end, and onError uses 0 for an unreadable image or an IOException, 1 for a
     * failed command or any other exception, and 2 for an error reported by the patch.
     */
    public interface OadCallback {
        void onFinished();

        void onProgress(int percentage);

        void onError(int errorCode);
    }

    /**
     * Reads the hex image from external storage, parses it with OadImage, enables notifications on
     * the three OAD characteristics and sends a start command built from the image header. Each
     * reply names the block the patch wants, and the matching slice of the image is written as a
     * block command. With an MTU payload above 20 each block carries getMtu() − 2 image bytes;
     * otherwise blocks are 14 bytes carrying 12 image bytes. The pauses add up to 2.5 s before the
     * start command, during which the caller is blocked.
     */
    public void updateFirmware(final OadCallback oadCallback) {
        Log.e(TAG, "-----------------------------updateFirmware   curMTU =  " + BleManager.getInstance().getMtu());
        if (BleManager.getInstance().getMtu() > 20) {
            try {
                OadImage oadsFile = new OadImage();
                File hexFile = new File(Environment.getExternalStorageDirectory() + "/ObviFen", "FitPatchUpdata.hex");
                FileInputStream imageStream;

                imageStream = new FileInputStream(hexFile);
                byte[] hexData = new byte[imageStream.available()];
                imageStream.read(hexData);
                byte[] imageData = oadsFile.parseImage(hexData);
                imageStream.close();
                if (imageData == null) {
                    oadCallback.onError(0);
                    return;
                }
                // Each enable writes a descriptor, and Android's GATT client handles one operation
                // at a time, so the pauses give each write time to finish before the next.
                Thread.sleep(500);
                setNotification(device.oadBlockCharacteristic, true);
                Thread.sleep(500);
                setNotification(device.oadIdentifyCharacteristic, true);
                Thread.sleep(500);
                setNotification(device.oadControlCharacteristic, true);
                Thread.sleep(1000);
                // Start command layout: version low then high byte, length low then high, uid low
                // then high, the low byte of the address, then the image type.
                byte[] startData = new byte[]{(byte) oadsFile.header.version, (byte) (oadsFile.header.version >> 8), (byte) oadsFile.header.length, (byte) (oadsFile.header.length >> 8), (byte) oadsFile.header.uid, (byte) (oadsFile.header.uid >> 8), (byte) oadsFile.header.address, (byte) (oadsFile.header.imageType)};
                // Block size equals the MTU payload; the first 2 bytes hold the big-endian block
                // number and the rest image data. With getMtu() = 244, block 5 copies 242 bytes
                // starting at image offset 1210.
                final int dataLenght = BleManager.getInstance().getMtu();
                final byte[] OADData = new byte[dataLenght];
                Log.e(TAG, "------------" + ByteArrayUtils.toHexString(startData));
                device.enqueueCommand(new OadCommands.OadStartCommand(startData), new DeviceCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        handleResponse((BleResponse) data);
                    }

                    private void handleResponse(BleResponse response) {
                        byte[] respData = response.getData();
                        int blockNum;
                        // A reply with command 0 means start from block 0; otherwise its first two
                        // data bytes give the block number high byte first, so 0x01, 0x02 gives
                        // 258.
                        if (response.getCommand() == 0x00) {
                            blockNum = 0;
                        } else {
                            int value1 = respData[1] & 0xff;
                            int value2 = (respData[0] & 0xff) << 8;
                            blockNum = value1 + value2;
                        }
                        // 0xFFFF ends the transfer; 0xFFFE and 0xFFFD are both reported as error
                        // 2.
                        switch (blockNum) {
                            case 0xFFFF:// 传输结束
                                oadCallback.onFinished();
                                break;
                            case 0xFFFE:
                                oadCallback.onError(2);
                                break;
                            case 0xFFFD:
                                oadCallback.onError(2);
                                break;

                            default:
                                try {
                                    OADData[0] = (byte) (blockNum >> 8);
                                    OADData[1] = (byte) blockNum;
                                    System.arraycopy(imageData, blockNum * (dataLenght - 2), OADData, 2, dataLenght - 2);
                                    device.writeCommand(new OadCommands.OadBlockCommand(OADData));
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                                // Progress compares bytes sent with header.length × 4 bytes,
                                // capped at 100: with header.length 10000 and 242-byte slices,
                                // block 99 gives 100 × 242 × 100 / 40000 = 60.
                                int progress = Math.min(100, (blockNum + 1) * (dataLenght - 2) * 100 / (oadsFile.header.length * 4));
                                Log.e(TAG, " ------------------data length = " + imageData.length + "  state = " + blockNum + " progress = " + progress + " len = " + oadsFile.header.length);
                                oadCallback.onProgress(progress);
                                break;
                        }
                        Log.e("AskOADImage onSuccess ", "------------" + ByteArrayUtils.toHexString(response.getData()));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        String msg = error.getMessage();
                        LogUtil.saveLog(FitPatchService.class, null, "update firmware", "fail because of: " + msg);
                        Log.e("AskOADImage onFailure ", "------------" + error.toString());
                        oadCallback.onError(1);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "------------ exception = " + e.getMessage());
                // A FileNotFoundException or other IOException gives error 0; anything else gives
                // 1.
                oadCallback.onError(e instanceof IOException ? 0 : 1);
            }
        } else {
            // Same flow for a 20-byte payload, with fixed 14-byte blocks of a 2-byte number and 12
            // image bytes.
            final OadImage oadsFile;
            try {
                oadsFile = new OadImage();
                File hexFile = new File(Environment.getExternalStorageDirectory() + "/ObviFen", "FitPatchUpdata.hex");
                FileInputStream imageStream;

                imageStream = new FileInputStream(hexFile);
                byte[] hexData = new byte[imageStream.available()];
                imageStream.read(hexData);
                byte[] imageData = oadsFile.parseImage(hexData);
                imageStream.close();
                if (imageData == null) {
                    oadCallback.onError(0);
                    return;
                }

                Thread.sleep(500);
                setNotification(device.oadBlockCharacteristic, true);
                Thread.sleep(500);
                setNotification(device.oadIdentifyCharacteristic, true);
                Thread.sleep(500);
                setNotification(device.oadControlCharacteristic, true);
                Thread.sleep(1000);

                byte[] startData = new byte[]{(byte) oadsFile.header.version, (byte) (oadsFile.header.version >> 8), (byte) oadsFile.header.length, (byte) (oadsFile.header.length >> 8), (byte) oadsFile.header.uid, (byte) (oadsFile.header.uid >> 8), (byte) oadsFile.header.address, (byte) (oadsFile.header.imageType)};
                final byte[] OADData = new byte[14];
                device.enqueueCommand(new OadCommands.OadStartCommand(startData), new DeviceCallback() {

                    @Override
                    public void onSuccess(Object data) {
                        handleResponse((BleResponse) data);
                    }

                    private void handleResponse(BleResponse response) {
                        byte[] respData = response.getData();
                        int blockNum;
                        if (response.getCommand() == 0x00) {
                            blockNum = 0;
                        } else {
                            int value1 = respData[1] & 0xff;
                            int value2 = (respData[0] & 0xff) << 8;
                            blockNum = value1 + value2;
                        }
                        switch (blockNum) {
                            case 0xFFFF:// 传输结束
                                oadCallback.onFinished();
                                break;
                            case 0xFFFE:
                                oadCallback.onError(2);
                                break;
                            case 0xFFFD:
                                oadCallback.onError(2);
                                break;

                            default:
                                try {
                                    OADData[0] = (byte) (blockNum >> 8);
                                    OADData[1] = (byte) blockNum;
                                    // Block n copies 12 bytes from image offset n × 12, so block 3
                                    // starts at offset 36.
                                    System.arraycopy(imageData, blockNum * 12, OADData, 2, 12);
                                    device.writeCommand(new OadCommands.OadBlockCommand(OADData));
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                                // Integer maths: header.length 3000 gives a divisor of 1000, so
                                // block 499 reports 50.
                                int progress = ((blockNum + 1) * 100) / (oadsFile.header.length / 3);
                                oadCallback.onProgress(progress);
                                break;
                        }
                        Log.e("AskOADImage onSuccess ", ByteArrayUtils.toHexString(response.getData()));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        String msg = error.getMessage();
                        LogUtil.saveLog(FitPatchService.class, null, "update firmware", "fail because of: " + msg);
                        Log.e("AskOADImage onFailure ", error.toString());
                        oadCallback.onError(1);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                oadCallback.onError(e instanceof IOException ? 0 : 1);
            }

        }
    }


    /**
     * Sends power-off only when a device object exists; the reply payload is logged as hex, or
     * noted as empty when it is null.
     */
    public void powerOff() {
        if (device != null) {
            device.enqueueCommand(new DeviceInfoCommands.PowerOffCommand(), new DeviceCallback() {
                @Override
                public void onSuccess(Object data) {
                    handleResponse((BleResponse) data);
                }

                private void handleResponse(BleResponse response) {
                    LogUtil.saveLog(EcgTestManager.class, null, "ECG Record End", "Power off FitPatch success");

                    byte[] powerInfo = response.getData();
                    if (powerInfo != null) {
                        Log.e(TAG, "设备关机 SysPowerManager onSuccess  " + ByteArrayUtils.toHexString(powerInfo));
                    } else {
                        Log.e(TAG, "SysPowerManager onSuccess ,but data is empty");
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    LogUtil.saveLog(EcgTestManager.class, null, "ECG Record End", "Power off FitPatch fail");
                    Log.e(TAG, "设备关机 SysPowerManager onFailure" + error.toString());
                }
            });
        }
    }

    /**
     * Looks up the stored record for the saved address and branches on its model: V1.1 posts event
     * 10 and checks for offline data, any other model posts 11. force is passed on and decides
     * whether holter data is requested.
     */
    public void prepareUpload(boolean force) {
        String address = PrefStore.getBleAddress(BaseApplication.getInstance());
        String model = FitpatchDaoOpe.queryByMac(address).model;
        if (model != null && model.contains("V1.1")) {
            EventBus.getDefault().post(new DeviceStateEvent(10));
            checkOfflineData(force);
        } else {
            EventBus.getDefault().post(new DeviceStateEvent(11));
        }
    }

    /**
     * Asks the patch, through DeviceManager, how much offline data it holds; any amount posts
     * event 20 and goes on to check whether a recording is running, none posts 21.
     */
    public void checkOfflineData(final boolean force) {
        DeviceManager.getInstance().queryOfflineSize(new DeviceManager.OfflineSizeCallback() {
            @Override
            public void onResult(int size) {
                if (size > 0) {
                    Log.d(TAG, "心贴中有 " + size + "离线数据，显示上传界面");
                    EventBus.getDefault().post(new DeviceStateEvent(20));
                    checkRecordingState(force);
                } else {
                    EventBus.getDefault().post(new DeviceStateEvent(21));
                    Log.d(TAG, " 心贴中没有离线数据，可以开始测量");
                }
            }
        });
    }

    /**
     * State 0, which the log calls not measuring, posts 31 and asks for holter data when force is
     * set; any other state posts 30 and requests nothing.
     */
    public void checkRecordingState(final boolean force) {
        DeviceManager.getInstance().queryTestState(new DeviceManager.TestStateCallback() {
            @Override
            public void onResult(int state) {
                if (state == 0) {
                    Log.d(TAG, "心贴未在测量中");
                    EventBus.getDefault().post(new DeviceStateEvent(31));
                    if (force) {
                        requestHolterData();
                    }
                } else {
                    Log.d(TAG, "心贴正在测量中");
                    EventBus.getDefault().post(new DeviceStateEvent(30));
                }
            }
        });
    }

    /**
     * Posts 80 and stops when the upload index has reached a non-zero total, and returns silently
     * with no negotiated MTU. Otherwise the upload index goes out as a 4-byte big-endian
     * parameter, so index 300 becomes 00 00 01 2C.
     */
    public void requestHolterData() {
        if ((AppGlobals.holterUploadIndex.intValue() >= AppGlobals.holterTotal.intValue()) && (AppGlobals.holterTotal.intValue() != 0)) {
            EventBus.getDefault().post(new DeviceStateEvent(80));
            return;
        }
        if (getMtu() == 0) {
            return;
        }
        final long index = AppGlobals.holterUploadIndex;
        byte[] param = new byte[4];
        for (int i = 0; i < param.length; i++) {
            param[i] = (byte) ((index >> (8 * (3 - i))) & 0xff);
        }
        device.enqueueCommand(new EcgCommands.HolterRequestCommand(param), new DeviceCallback() {

            @Override
            public void onSuccess(Object data) {
                handleResponse((BleResponse) data);
            }

            private void handleResponse(BleResponse response) {
                Log.e(TAG, "startRequestDeviceHolterData  success  index" + AppGlobals.holterUploadIndex);
                // Only replies of type 1, command 2 are used. A one-byte payload resets holter id,
                // total and index to 0. A longer one carries the record id in bytes 1–8 and the
                // total in bytes 9–12, both converted with ByteConverter.bytesToLong; event 40
                // follows only while the upload index is still 0.
                if (response.getType() == 0x01 && response.getCommand() == 0x02) {
                    byte[] info = response.getData();
                    if (info.length == 1) {
                        Log.e("---------------", " startRequestDeviceHolterData data =  " + (int) info[0]);
                        AppGlobals.holterTotal = 0L;
                        AppGlobals.holterEcgId = 0L;
                        AppGlobals.holterUploadIndex = 0L;
                    } else {
                        byte[] idData = new byte[8];
                        System.arraycopy(info, 1, idData, 0, 8);

                        byte[] totalData = new byte[4];
                        System.arraycopy(info, 9, totalData, 0, 4);

                        try {
                            long HolterDataEcgId = ByteConverter.bytesToLong(idData);
                            long HolterDataTotalDot = ByteConverter.bytesToLong(totalData);
                            AppGlobals.holterTotal = HolterDataTotalDot;
                            AppGlobals.holterEcgId = HolterDataEcgId;

                            Log.e("---------------", " startRequestDeviceHolterData HolterDataTotalDot =  " + AppGlobals.holterTotal + " HolterDataEcgId =  " + AppGlobals.holterEcgId
                                    + " HolterDataUploadIndex =  " + AppGlobals.holterUploadIndex);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (AppGlobals.holterUploadIndex.intValue() == 0) {
                            EventBus.getDefault().post(new DeviceStateEvent(40));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "startRequestDeviceHolterData   index" + AppGlobals.holterUploadIndex);
            }
        });
    }

    /**
     * Asks for holter event data. Only replies of type 1, command 5 are used: a one-byte payload
     * posts 51, and a longer one stores the id from bytes 1–8 and a 2-byte total from bytes 9–10
     * in AppGlobals, posting 50 while the upload index is 0.
     */
    public void startHolterEventUpload() {
        BleManager.getInstance().device.enqueueCommand(new EcgCommands.HolterEventCommand(), new DeviceCallback() {
            @Override
            public void onSuccess(Object data) {
                handleResponse((BleResponse) data);
            }

            private void handleResponse(BleResponse response) {
                if (response.getType() == 0x01 && response.getCommand() == 0x05) {
                    byte[] info = response.getData();
                    if (info.length == 1) {
                        EventBus.getDefault().post(new DeviceStateEvent(51));
                    } else {
                        byte[] idData;
                        idData = new byte[8];
                        System.arraycopy(info, 1, idData, 0, 8);

                        byte[] totalData = new byte[2];
                        System.arraycopy(info, 9, totalData, 0, 2);
                        try {
                            long HolterDataEcgId = ByteConverter.bytesToLong(idData);
                            long HolterDataTotalDot = ByteConverter.bytesToLong(totalData);
                            AppGlobals.holterTotal = HolterDataTotalDot;
                            AppGlobals.holterEcgId = HolterDataEcgId;
                            Log.e("---------------", " startHolterEventDataUploadCommand HolterDataTotalDot =  " + AppGlobals.holterTotal + " HolterDataEcgId =  " + AppGlobals.holterEcgId
                                    + " HolterDataUploadIndex =  " + AppGlobals.holterUploadIndex);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (AppGlobals.holterUploadIndex.intValue() == 0) {
                            EventBus.getDefault().post(new DeviceStateEvent(50));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.i(TAG, "错误的蓝牙返回信息 " + error.getMessage());
            }
        });
    }

    public class DeviceStates {
        public static final int STATE_IDLE = 0;
        public static final int STATE_BUSY = 1;
        public static final int STATE_READY = 2;
    }

}
