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

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.IntUnaryOperator;

/**
 * Stand-in for the FitPatch ECG patch, the Bluetooth LE device itself.
 * Not the real firmware: it plays the patch's side over Robolectric's Bluetooth shadows (sdk 35).
 * <ul>
 * <li>Advertising: a scan result named "FitPatch-&lt;last 4 of serial&gt;" whose manufacturer data is
 * the 6 address bytes followed by the 12-char ASCII serial.</li>
 * <li>GATT, offered to every connectGatt: data service fff0 (command fff2 write, notify fff1 notify + CCCD)
 * and TI OAD service f000ffc0 (Identify ffc1, Block ffc2, Control ffc5, each write + notify + CCCD).
 * The connection is posted 100 ms later, so the app holds its BluetoothGatt before the callback.</li>
 * <li>Frames: the app writes [cmd][sub][data] to the command characteristic; the patch answers with the
 * same (cmd, sub) on the notify characteristic, from its own single thread, by wrapping the app's GATT
 * callback (the shadows have no notify API). Unknown commands are not answered.</li>
 * <li>ECG words: 2 bytes big-endian, bit 15 pace, bit 14 bad signal, bits 13..0 signed sample at
 * 4.8828 uV (R = 205 = 1 mV). Stream (1,1): 7 points every 56 ms (125 Hz) while a test runs in work mode
 * 0 or 1. Work mode 2 records instead: the points are counted from elapsed time and generated from their
 * index when the app asks for them ((1,2) header, (1,3) data, (1,5)/(1,6) events).</li>
 * </ul>
 * The test turns the phone's Bluetooth on (ShadowBluetoothAdapter.setEnabled) before attaching.
 */
public class PatchStandIn {
    static final UUID DATA_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID COMMAND = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    static final UUID OAD_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    static final UUID OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    static final UUID OAD_CONTROL = UUID.fromString("f000ffc5-0451-4000-b000-000000000000");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int FS = 125;
    static final int PACKET_POINTS = 7;
    static final int PACKET_MS = 56;
    static final String MODEL = "FitPatch V1.1";
    static final byte[] ECG_PARAMS = {1, 0x03, 0x47, 0x0B, 0x00, 0x7D};

    public final String address;
    public final String serial;
    public final String name;
    private final BluetoothDevice device;
    private final ScheduledExecutorService thread;

    private volatile int heartRate = 72;
    private volatile int battery = 80;
    private volatile String firmware = "1.0.0";
    private volatile int workMode;
    private volatile boolean testing;
    private volatile boolean poweredOn = true;
    private volatile Link link;
    private volatile int mtu = 23;
    private byte filter = 1;
    private volatile ScheduledFuture<?> stream;
    private double streamPhase;
    private int holterGen;
    private volatile int stallFrames = -1;
    private long ecgId;
    private long recordedBase;
    private long recordStartMs = -1;
    private final ByteArrayOutputStream events = new ByteArrayOutputStream();
    private byte[] oadImage;
    private int oadBlockSize;
    private String oadVersion;
    private volatile byte[] receivedFirmware;

    private PatchStandIn(String address, String serial) {
        this.address = address;
        this.serial = serial;
        this.name = "FitPatch-" + serial.substring(8);
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "PatchStandIn-" + address);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Puts a patch in range of the phone's adapter: names the device for its address, adds its advert to
     * the LE scanner and answers every connectGatt on it.
     *
     * @param serial 12 ASCII characters, e.g. "FP0000000001"
     */
    public static PatchStandIn attach(String address, String serial) {
        if (serial.length() != 12) {
            throw new IllegalArgumentException("serial must have 12 characters: " + serial);
        }
        PatchStandIn patch = new PatchStandIn(address, serial);
        shadowOf(patch.device).setName(patch.name);
        shadowOf(patch.device).setGattConnectionInterceptor(patch::onNewGatt);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("the adapter has no LE scanner; enable it first");
        }
        shadowOf(scanner).addScanResult(new ScanResult(patch.device, ScanRecord.parseFromBytes(patch.advert()),
                -60, System.nanoTime()));
        return patch;
    }

    /** Flags, complete local name, manufacturer data (company 0xFFFF, address bytes, serial). */
    private byte[] advert() {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer adv = ByteBuffer.allocate(5 + n.length + 22).put(new byte[]{2, 0x01, 0x06, (byte) (n.length + 1), 0x09})
                .put(n).put(new byte[]{21, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        for (String part : address.split(":")) {
            adv.put((byte) Integer.parseInt(part, 16));
        }
        return adv.put(serial.getBytes(StandardCharsets.US_ASCII)).array();
    }

    // ---------------------------------------------------------------- test API

    /** Heart rate of the synthetic ECG, streamed and recorded from now on. */
    public void setHeartRate(int bpm) {
        heartRate = Math.max(20, Math.min(250, bpm));
    }

    public void setFirmwareVersion(String version) {
        firmware = version;
    }

    public void setBattery(int percent) {
        battery = percent;
    }

    public int getWorkMode() {
        return workMode;
    }

    public boolean isStreaming() {
        return stream != null;
    }

    public boolean isPoweredOn() {
        return poweredOn;
    }

    /** Points of the current (or last) offline recording. */
    public synchronized long getRecordedPoints() {
        return recordedBase + (recordStartMs < 0 ? 0 : (System.currentTimeMillis() - recordStartMs) * FS / 1000);
    }

    /** The image of the last finished OAD transfer, or null. */
    public byte[] getReceivedFirmware() {
        return receivedFirmware;
    }

    /** The next holter transfer stops after this many data frames (the rest is never sent); later ones run whole. */
    public void stallHolterAfter(int frames) {
        stallFrames = frames;
    }

    /** The emergency button: an unsolicited (0x61, 0x21) frame, and an event while recording. */
    public void pressButton() {
        post(() -> {
            notifyApp(NOTIFY, new byte[]{0x61, 0x21});
            if (recordStartMs >= 0) {
                events.write(ByteBuffer.allocate(8).put((byte) 1).putInt((int) getRecordedPoints()).array(), 0, 8);
            }
        });
    }

    /** The link drops; the patch stays on and accepts the app's next connectGatt. */
    public void disconnect() {
        post(this::dropLink);
    }

    /** Ends the stand-in without telling the app (end of a test). */
    public void stop() {
        shadowOf(device).setGattConnectionInterceptor(null);
        link = null;
        thread.shutdownNow();
    }

    // ---------------------------------------------------------------- link

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = shadowOf(gatt);
        Link l = new Link(gatt, sg.getGattCallback());
        sg.setGattCallback(l);
        BluetoothGattService data = new BluetoothGattService(DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        l.add(sg, data, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        l.add(sg, data, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService oad = new BluetoothGattService(OAD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID u : new UUID[]{OAD_IDENTIFY, OAD_BLOCK, OAD_CONTROL}) {
            l.add(sg, oad, u, 0x1C);
        }
        sg.addDiscoverableService(data);
        sg.addDiscoverableService(oad);
        thread.schedule(guard(() -> {
            if (poweredOn && !sg.isClosed()) {
                link = l;
                sg.notifyConnection(address);
            }
        }), 100, TimeUnit.MILLISECONDS);
    }

    private void dropLink() {
        Link l = link;
        link = null;
        if (l != null) {
            shadowOf(l.gatt).notifyDisconnection(address);
        }
    }

    /** Notifies a characteristic if the link is up and the app enabled its CCCD; false when there is no link. */
    private boolean notifyApp(UUID uuid, byte[] value) {
        Link l = link;
        if (l == null || shadowOf(l.gatt).isClosed()) {
            link = null;
            return false;
        }
        BluetoothGattCharacteristic ch = l.chars.get(uuid);
        byte[] cccd = ch.getDescriptor(CCCD).getValue();
        if (cccd != null && cccd.length > 0 && cccd[0] != 0) {
            ch.setValue(value);
            l.app.onCharacteristicChanged(l.gatt, ch, value.clone());
        }
        return true;
    }

    private void reply(int cmd, int sub, byte... data) {
        byte[] frame = new byte[data.length + 2];
        frame[0] = (byte) cmd;
        frame[1] = (byte) sub;
        System.arraycopy(data, 0, frame, 2, data.length);
        notifyApp(NOTIFY, frame);
    }

    private void onWrite(Link l, UUID uuid, byte[] v) {
        if (link != l) {
            return;
        }
        if (COMMAND.equals(uuid) && v.length >= 2) {
            onCommand(v[0] & 0xff, v[1] & 0xff, Arrays.copyOfRange(v, 2, v.length));
        } else if (OAD_IDENTIFY.equals(uuid)) {
            oadIdentify(v);
        } else if (OAD_BLOCK.equals(uuid)) {
            oadBlock(v);
        }
    }

    // ---------------------------------------------------------------- commands

    private void onCommand(int cmd, int sub, byte[] d) {
        byte first = d.length > 0 ? d[0] : 0;
        switch (cmd << 8 | sub) {
            case 0x0301: reply(cmd, sub, serial.getBytes(StandardCharsets.US_ASCII)); break;
            case 0x0302: reply(cmd, sub, MODEL.getBytes(StandardCharsets.US_ASCII)); break;
            case 0x0303: reply(cmd, sub, firmware.getBytes(StandardCharsets.US_ASCII)); break;
            case 0x0304: reply(cmd, sub, (byte) battery); break;
            case 0x0104: reply(cmd, sub, ECG_PARAMS); break;
            case 0x0107: reply(cmd, sub, filter); break;
            case 0x0108: filter = first; reply(cmd, sub, first); break;
            case 0x010A: power(first != 0, d.length >= 9 ? ByteBuffer.wrap(d, 1, 8).getLong() : 0); reply(cmd, sub, first); startStream(); break;
            case 0x010B: reply(cmd, sub, (byte) (testing ? 1 : 0)); break;
            case 0x0102: holterData(d.length >= 4 ? ByteBuffer.wrap(d).getInt() & 0xFFFFFFFFL : 0); break;
            case 0x0105: holterEvents(); break;
            case 0x0201: workMode = first; reply(cmd, sub, first); break;
            case 0x0202: reply(cmd, sub, (byte) workMode); break;
            case 0x0109: // pace, time lock, offline time mode: echoed
            case 0x0203:
            case 0x0204: reply(cmd, sub, d); break;
            case 0x0205: reply(cmd, sub, ByteBuffer.allocate(4).putInt((int) getRecordedPoints() * 2).array()); break;
            case 0x0206: clearRecording(); reply(cmd, sub, (byte) 0); break;
            case 0x0207:
                power(false, 0);
                reply(cmd, sub, (byte) 0);
                poweredOn = false;
                thread.schedule(guard(this::dropLink), 100, TimeUnit.MILLISECONDS);
                break;
            default:
                System.err.println("PatchStandIn: no answer to command " + cmd + "/" + sub);
        }
    }

    /** Power [on][id]: starts or stops the test of the current work mode. The stream starts after the reply. */
    private void power(boolean on, long id) {
        if (stream != null) {
            stream.cancel(false);
            stream = null;
        }
        synchronized (this) {
            if (recordStartMs >= 0) {
                recordedBase = getRecordedPoints();
                recordStartMs = -1;
            }
            testing = on;
            if (on && workMode == 2) {
                ecgId = id;
                recordedBase = 0;
                recordStartMs = System.currentTimeMillis();
                events.reset();
            }
        }
    }

    private void startStream() {
        if (!testing || workMode == 2 || stream != null) {
            return;
        }
        stream = thread.scheduleAtFixedRate(guard(() -> notifyApp(NOTIFY, ecgFrame(1, PACKET_POINTS, i -> {
            // the phase runs on across rate changes, so a new rate never makes a short beat
            double rr = 60.0 / heartRate;
            streamPhase += 1.0 / FS;
            if (streamPhase >= rr) {
                streamPhase = Math.min(streamPhase - rr, 1.0 / FS);
            }
            return sample(streamPhase, rr);
        }))), PACKET_MS, PACKET_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void clearRecording() {
        recordedBase = 0;
        recordStartMs = -1;
        events.reset();
    }

    /** (1,2) header [0][ecgId 8][total 4] (or [0] when empty), then (1,3) frames from index start on. */
    private void holterData(long start) {
        final long total = getRecordedPoints();
        final int gen = ++holterGen;
        if (total == 0) {
            reply(1, 2, (byte) 0);
            return;
        }
        reply(1, 2, ByteBuffer.allocate(13).put((byte) 0).putLong(ecgId).putInt((int) total).array());
        final int perFrame = Math.max(1, (mtu - 5) / 2);
        thread.execute(guard(new Runnable() {
            long next = start;

            @Override
            public void run() {
                // a few frames at a time, so that commands (and a new request) get in between
                for (int k = 0; k < 16 && next < total && gen == holterGen; k++) {
                    if (stallFrames >= 0 && stallFrames-- == 0) {
                        return;
                    }
                    long from = next;
                    double rr = 60.0 / heartRate;
                    int n = (int) Math.min(perFrame, total - from);
                    if (!notifyApp(NOTIFY, ecgFrame(3, n, i -> sample(((from + i) / (double) FS) % rr, rr)))) {
                        return;
                    }
                    next += n;
                }
                if (next < total && gen == holterGen) {
                    thread.execute(guard(this));
                }
            }
        }));
    }

    /** (1,5) header [0][ecgId 8][bytes 2] (or [0] when there are none), then (1,6) frames of 8-byte events. */
    private void holterEvents() {
        byte[] ev = events.toByteArray();
        if (ev.length == 0) {
            reply(1, 5, (byte) 0);
            return;
        }
        reply(1, 5, ByteBuffer.allocate(11).put((byte) 0).putLong(ecgId).putShort((short) ev.length).array());
        int chunk = Math.max(1, mtu - 5);
        for (int off = 0; off < ev.length; off += chunk) {
            reply(1, 6, Arrays.copyOfRange(ev, off, Math.min(ev.length, off + chunk)));
        }
    }

    // ---------------------------------------------------------------- OAD

    /**
     * Image header [ver LE16][len LE16, 4-byte words][uid LE16][addr][type]: accepted on Identify, 0xFFFE if empty.
     * The version is reported once the image is in, as its decimal digits joined by dots (101 is "1.0.1").
     */
    private void oadIdentify(byte[] h) {
        int words = h.length >= 4 ? (h[2] & 0xff) | (h[3] & 0xff) << 8 : 0;
        if (words == 0) {
            notifyApp(OAD_BLOCK, new byte[]{(byte) 0xFF, (byte) 0xFE});
            return;
        }
        oadImage = new byte[words * 4];
        oadBlockSize = 0;
        oadVersion = String.join(".", String.valueOf((h[0] & 0xff) | (h[1] & 0xff) << 8).split(""));
        notifyApp(OAD_IDENTIFY, h);
    }

    /** Block [n BE16][data]: the block size is that of the first block; answers n+1, or 0xFFFF after the last. */
    private void oadBlock(byte[] b) {
        if (oadImage == null || b.length < 3) {
            return;
        }
        int n = (b[0] & 0xff) << 8 | (b[1] & 0xff);
        if (oadBlockSize == 0) {
            oadBlockSize = b.length - 2;
        }
        int off = n * oadBlockSize;
        if (off < oadImage.length) {
            System.arraycopy(b, 2, oadImage, off, Math.min(b.length - 2, oadImage.length - off));
        }
        if (n + 1 >= (oadImage.length + oadBlockSize - 1) / oadBlockSize) {
            receivedFirmware = oadImage;
            firmware = oadVersion;
            oadImage = null;
            notifyApp(OAD_BLOCK, new byte[]{(byte) 0xFF, (byte) 0xFF});
        } else {
            notifyApp(OAD_BLOCK, new byte[]{(byte) ((n + 1) >> 8), (byte) (n + 1)});
        }
    }

    // ---------------------------------------------------------------- signal and bytes

    /** Synthetic sinus beat in 4.8828 uV steps (P, Q, R = 205 = 1 mV, S, T), t seconds into a beat of rr seconds. */
    static int sample(double t, double rr) {
        double r = 0.25;
        return (int) Math.round(30 * bump(t, r - 0.16, 0.02) - 25 * bump(t, r - 0.03, 0.008)
                + 205 * bump(t, r, 0.01) - 40 * bump(t, r + 0.03, 0.008)
                + 60 * bump(t, r + Math.min(0.3, 0.35 * rr), 0.04));
    }

    private static double bump(double t, double mean, double sd) {
        double z = (t - mean) / sd;
        return Math.exp(-z * z / 2);
    }

    /** ECG frame (1, sub) of n points: big-endian words, pace and bad-signal bits clear. */
    private static byte[] ecgFrame(int sub, int n, IntUnaryOperator sampleAt) {
        byte[] frame = new byte[2 + 2 * n];
        frame[0] = 1;
        frame[1] = (byte) sub;
        for (int i = 0; i < n; i++) {
            int w = Math.max(-8192, Math.min(8191, sampleAt.applyAsInt(i))) & 0x3FFF;
            frame[2 + 2 * i] = (byte) (w >> 8);
            frame[3 + 2 * i] = (byte) w;
        }
        return frame;
    }

    private void post(Runnable r) {
        thread.execute(guard(r));
    }

    /** Device-thread tasks log what they throw instead of dying silently (or stopping a repeating task). */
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
     * One GATT connection: the patch's characteristics, and the wrapper put in place of the app's callback.
     * It hands each characteristic write to the patch thread and forwards the callbacks the shadow makes for
     * the calls the app uses (connection, services, writes, CCCD writes, MTU).
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        void add(ShadowBluetoothGatt sg, BluetoothGattService service, UUID uuid, int props) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, props,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                sg.allowCharacteristicNotification(ch);
            }
            service.addCharacteristic(ch);
            chars.put(uuid, ch);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            UUID uuid = ch.getUuid();
            byte[] v = ch.getValue();
            byte[] value = v == null ? new byte[0] : v.clone();
            post(() -> onWrite(this, uuid, value));
            app.onCharacteristicWrite(g, ch, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                post(() -> {
                    if (link == this) {
                        link = null;
                    }
                });
            }
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtu = newMtu;
            }
            app.onMtuChanged(g, newMtu, status);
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
