package com.obvifen.hosts;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the FitPatch charging stand "FitPatch-H1", the device that takes the patch's offline data
 * up over the home Wi-Fi. Not the real firmware: it plays the
 * stand's side of both of its ways in, and keeps the SSID, key, domain and port it is given.
 * <ul>
 * <li>Bluetooth LE (version 2 stands), over Robolectric's Bluetooth shadows (sdk 35): a scan result named
 * "FitPatch-H1"; on every connectGatt, service ffe0 with write ffe1 and notify ffe2 + CCCD (the UUIDs of
 * com.obvifen.ble.BleManager), connected 100 ms later; it answers from its own thread through a wrapper
 * of the app's GATT callback, as PatchStandIn does. Frames are com.obvifen.frame's 20 bytes
 * [ff][seq][byte2][type&lt;&lt;4|sub][15 payload][sum of bytes 0-18]; the app's zero bytes arrive as 0xfe
 * and are dropped. 0x11 handshake: 0x11 [0]. 0x12 list: K frames (seq i, byte2 K) of NUL-terminated
 * SSIDs. 0x21 settings, packets seq i of byte2: after the last one, 0x21 [code]. 0x22 connection test:
 * 0x22 [code].</li>
 * <li>Its Wi-Fi access point (version 1 stands): {@link #joinAccessPoint()} puts the phone on the network
 * "FitPatch-H1" (Robolectric's Wi-Fi shadows), and a TCP server on 127.0.0.1, port obvifen.wifiApPort
 * (BaseApplication.WiFi_AP_PORT), reads one line {@code SSID:s,KEY:k,DOMAIN:host,PORT:p} and answers
 * {@code OK} or {@code ERROR <code>} (WifiConfigClient).</li>
 * </ul>
 * Codes, as WifiSetting3Activity shows them: 0 done, 1 hardware (settings it cannot read), 2 wrong
 * password, 3 network not found, and for the connection test whatever {@link #setConnectionTestError}
 * chose (4 no IP, 5 server, 6 backend). The test turns the phone's Bluetooth on before attaching.
 */
public class ChargingStandStandIn {
    public static final String NAME = "FitPatch-H1";
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Pattern SETTINGS = Pattern.compile("SSID:(.*),KEY:(.*),DOMAIN:(.*),PORT:(\\d+)");

    /** The access point's server, one per class loader; it answers for the stand attached last. */
    private static ServerSocket accessPoint;
    private static volatile ChargingStandStandIn current;

    public final String address;
    private final BluetoothDevice device;
    private final ScheduledExecutorService thread;
    private volatile Link link;
    private volatile boolean answering = true;
    private final ByteArrayOutputStream packets = new ByteArrayOutputStream();

    private Map<String, String> networks = new LinkedHashMap<>();
    private int connectionTestError;
    private String ssid, key, domain;
    private int port;

    private ChargingStandStandIn(String address) {
        this.address = address;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ChargingStandStandIn-" + address);
            t.setDaemon(true);
            return t;
        });
        networks.put("Home-2.4G", "home12345");
        networks.put("Office", "office2024");
    }

    /** Puts a stand in range of the phone's Bluetooth and behind the access point's address. */
    public static ChargingStandStandIn attach(String address) {
        ChargingStandStandIn stand = new ChargingStandStandIn(address);
        shadowOf(stand.device).setName(NAME);
        shadowOf(stand.device).setGattConnectionInterceptor(stand::onNewGatt);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("the adapter has no LE scanner; enable it first");
        }
        byte[] n = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] adv = new byte[5 + n.length];
        System.arraycopy(new byte[]{2, 0x01, 0x06, (byte) (n.length + 1), 0x09}, 0, adv, 0, 5);
        System.arraycopy(n, 0, adv, 5, n.length);
        shadowOf(scanner).addScanResult(new ScanResult(stand.device, ScanRecord.parseFromBytes(adv), -55, System.nanoTime()));
        startAccessPoint();
        current = stand;
        return stand;
    }

    // ---------------------------------------------------------------- test API

    /** The networks the stand sees, SSID to key, in the order it lists them. */
    public synchronized void setNetworks(Map<String, String> ssidToKey) {
        networks = new LinkedHashMap<>(ssidToKey);
    }

    /** 0: the connection test passes; 1-6: it fails with that code. */
    public synchronized void setConnectionTestError(int code) {
        connectionTestError = code;
    }

    /** false: the stand hears the app's frames but answers none (the app's time-outs). */
    public void setAnswering(boolean on) {
        answering = on;
    }

    public synchronized String getSsid() {
        return ssid;
    }

    public synchronized String getKey() {
        return key;
    }

    public synchronized String getDomain() {
        return domain;
    }

    public synchronized int getPort() {
        return port;
    }

    /**
     * The phone joins the stand's access point in the system's Wi-Fi settings: "FitPatch-H1" is its
     * configured and current network, and the scan lists it with the networks around.
     */
    public synchronized void joinAccessPoint() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + NAME + "\"";
        int id = wifi.addNetwork(conf);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + NAME + "\"");
        shadowOf(info).setNetworkId(id);
        shadowOf(wifi).setConnectionInfo(info);
        List<android.net.wifi.ScanResult> scan = new ArrayList<>();
        scan.add(ShadowScanResult.newInstance(NAME, "02:00:00:00:99:01", "[ESS]", -40, 2412));
        for (String s : networks.keySet()) {
            scan.add(ShadowScanResult.newInstance(s, "02:00:00:00:99:" + (10 + scan.size()), "[WPA2-PSK-CCMP][ESS]", -60, 2437));
        }
        shadowOf(wifi).setScanResults(scan);
    }

    /** Ends the stand-in without telling the app (end of a test). */
    public void stop() {
        shadowOf(device).setGattConnectionInterceptor(null);
        link = null;
        if (current == this) {
            current = null;
        }
        thread.shutdownNow();
    }

    // ---------------------------------------------------------------- settings and codes

    /** Keeps readable settings; @return 0, or 1 unreadable, 3 no such network, 2 wrong key. */
    private synchronized int configure(String text) {
        Matcher m = SETTINGS.matcher(text);
        if (!m.matches()) {
            return 1;
        }
        ssid = m.group(1);
        key = m.group(2);
        domain = m.group(3);
        port = Integer.parseInt(m.group(4));
        if (!networks.containsKey(ssid)) {
            return 3;
        }
        return networks.get(ssid).equals(key) ? 0 : 2;
    }

    private synchronized int connectionTest() {
        return ssid == null ? 1 : connectionTestError;
    }

    // ---------------------------------------------------------------- access point

    private static synchronized void startAccessPoint() {
        if (accessPoint != null) {
            return;
        }
        try {
            accessPoint = new ServerSocket(Integer.parseInt(System.getProperty("obvifen.wifiApPort", "0")), 8,
                    InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException("cannot open the access point's port", e);
        }
        System.setProperty("obvifen.wifiApPort", String.valueOf(accessPoint.getLocalPort()));
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = accessPoint.accept()) {
                    s.setSoTimeout(5000);
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    ChargingStandStandIn stand = current;
                    if (stand == null || line == null) {
                        continue;
                    }
                    int code = stand.configure(line);
                    if (code == 0) {
                        code = stand.connectionTest();
                    }
                    OutputStream out = s.getOutputStream();
                    out.write((code == 0 ? "OK\n" : "ERROR " + code + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    System.err.println("ChargingStandStandIn: access point: " + e);
                }
            }
        }, "ChargingStandStandIn-AP");
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- Bluetooth LE

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = shadowOf(gatt);
        Link l = new Link(gatt, sg.getGattCallback());
        sg.setGattCallback(l);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        l.write = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        l.notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        l.notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        sg.allowCharacteristicNotification(l.notify);
        service.addCharacteristic(l.write);
        service.addCharacteristic(l.notify);
        sg.addDiscoverableService(service);
        thread.schedule(guard(() -> {
            if (!sg.isClosed()) {
                link = l;
                sg.notifyConnection(address);
            }
        }), 100, TimeUnit.MILLISECONDS);
    }

    private void onWrite(Link l, byte[] v) {
        if (link != l || !answering || v.length != 20 || v[0] != (byte) 0xff || sum(v) != v[19]) {
            return;
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int i = 4; i < 19; i++) {
            if (v[i] != (byte) 0xfe) {
                payload.write(v[i]);
            }
        }
        int seq = v[1] & 0xff;
        int count = v[2] & 0xff;
        switch (v[3] & 0xff) {
            case 0x11:
                reply(1, 0, 0x11, new byte[]{0});
                break;
            case 0x12:
                sendList();
                break;
            case 0x21:
                if (seq == 0) {
                    packets.reset();
                }
                packets.write(payload.toByteArray(), 0, payload.size());
                if (seq + 1 >= count) {
                    reply(1, 0, 0x21, new byte[]{(byte) configure(new String(packets.toByteArray(), StandardCharsets.UTF_8))});
                }
                break;
            case 0x22:
                reply(1, 0, 0x22, new byte[]{(byte) connectionTest()});
                break;
            default:
                System.err.println("ChargingStandStandIn: no answer to frame " + Integer.toHexString(v[3] & 0xff));
        }
    }

    /** The SSIDs, each ending in a raw 0, cut into 15-byte payloads. */
    private void sendList() {
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        synchronized (this) {
            for (String s : networks.keySet()) {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                names.write(b, 0, b.length);
                names.write(0);
            }
        }
        byte[] all = names.toByteArray();
        int frames = Math.max(1, (all.length + 14) / 15);
        for (int i = 0; i < frames; i++) {
            reply(i, frames, 0x12, Arrays.copyOfRange(all, Math.min(all.length, i * 15), Math.min(all.length, i * 15 + 15)));
        }
    }

    /** A 20-byte frame with raw payload bytes (zero-padded) and its sum, notified if the app enabled it. */
    private void reply(int seq, int byte2, int head, byte[] payload) {
        Link l = link;
        if (l == null || shadowOf(l.gatt).isClosed()) {
            link = null;
            return;
        }
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) seq;
        frame[2] = (byte) byte2;
        frame[3] = (byte) head;
        System.arraycopy(payload, 0, frame, 4, Math.min(15, payload.length));
        frame[19] = sum(frame);
        byte[] cccd = l.notify.getDescriptor(CCCD).getValue();
        if (cccd != null && cccd.length > 0 && cccd[0] != 0) {
            l.notify.setValue(frame);
            l.app.onCharacteristicChanged(l.gatt, l.notify, frame.clone());
        }
    }

    private static byte sum(byte[] frame) {
        byte s = 0;
        for (int i = 0; i < 19; i++) {
            s += frame[i];
        }
        return s;
    }

    private static Runnable guard(Runnable r) {
        return () -> {
            try {
                r.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        };
    }

    /**
     * One GATT connection: the stand's two characteristics, and the wrapper put in place of the app's
     * callback. A write is acknowledged to the app first, then handed to the stand's thread.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        BluetoothGattCharacteristic write, notify;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] v = ch.getValue();
            byte[] value = v == null ? new byte[0] : v.clone();
            app.onCharacteristicWrite(g, ch, status);
            thread.execute(guard(() -> onWrite(this, value)));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED && link == this) {
                link = null;
            }
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }
}
