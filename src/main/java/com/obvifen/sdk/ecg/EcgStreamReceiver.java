/*
 * Turns ECG notification packets from the BLE transport into batched points for registered
 * listeners. commandListener accepts only notify-characteristic packets of type 1, command 1, and
 * passes them to the CommandQueue once it is ready. The queue hands them to packetListener, which
 * parses them through the EcgTestManager into OutPointsInfo and feeds the BatchBuffer. The
 * buffer's timer then delivers arrays to every StreamListener. In work mode 1 the raw packet bytes
 * are also written to the MqService batch. stop() halts both the queue and the buffer timer.
 */
package com.obvifen.sdk.ecg;

import android.util.Log;

import com.lien.ecg.OutPointsInfo;
import com.obvifen.sdk.ble.BleCallback;
import com.obvifen.sdk.ble.BleEventListener;
import com.obvifen.sdk.ble.BleResponse;
import com.obvifen.sdk.ble.CommandQueue;
import com.obvifen.sdk.upload.MqService;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

public class EcgStreamReceiver<T> {
    protected final List<StreamListener<T>> listeners = new LinkedList<>();


    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();


    private CommandQueue dataChannel;
    private BatchBuffer batcher;
    private EcgTestManager pointParser;
    private MqService recorder;
    private BatchCallback batchDispatcher = new BatchCallback() {
        @Override
        public void onBatchReady(Object[] items) {
            // The lock is held during delivery, so addListener and removeListener wait until the
            // current batch has reached every listener.
            synchronized (listeners) {
                for (StreamListener l : listeners) {
                    l.onStreamData(items);
                }
            }
        }
    };

    private BleCallback packetListener = new BleCallback() {
        @Override
        public void onResponse(BleResponse response) {
            utils.BytesReader reader = new utils.BytesReader(response.getData());
            byte[] bytes = reader.readBytes(0, reader.getBytesLenght());

            // Parsing is skipped while no listener is registered, so points arriving then are
            // dropped rather than kept for later listeners.
            if (listeners.size() > 0) {
                List<OutPointsInfo> points = pointParser.parseEcgBytes(bytes);
                if (points != null) {
                    for (OutPointsInfo p : points) {
                        batcher.add(p);
                    }
                }
            }

            // recorder is set only by the two-argument constructor, so work mode 1 relies on that
            // constructor having been used.
            if (DeviceManager.getInstance().device.getWorkMode() == 1) {
                recorder.dataPackBatch.write(response.getData());

            }
        }

        @Override
        public void onFinished() {

        }
    };
    public BleEventListener<BleResponse> commandListener = new com.obvifen.sdk.ble.BleEventListener<BleResponse>() {
        @Override
        public void onEvent(String source, BleResponse packet) {

            if (com.obvifen.sdk.ble.GattUuids.NOTIFY_UUID.toString().equals(source)) {


                // stream data packet
                if (packet.getType() == 1 &&
                        packet.getCommand() == 1) {

                    if (dataChannel.isReady()) {

                        dataChannel.process(packet);
                    }
                } else if (packet.getType() == 97 && packet.getCommand() == 33) {
                    Log.e("BgService", "紧急事件标记！");
                }
            }
        }

        @Override
        public void onError(Throwable error) {

        }
    };

    public EcgStreamReceiver(EcgTestManager ecgDevice) {
        pointParser = ecgDevice;
        initChannels();
    }

    public EcgStreamReceiver(MqService mqService, EcgTestManager ecgDevice) {
        pointParser = ecgDevice;
        recorder = mqService;
        initChannels();
    }

    private void initChannels() {
        // The getters are called from the constructors, so a subclass override runs before that
        // subclass's own fields are initialized. With the defaults the queue uses 125 Hz and a
        // packet size of 7.
        dataChannel = new CommandQueue<>(packetListener, getSampleRate(), getPacketSize());
        pointParser.mBleTransport.addListener(commandListener);

        // At 125 Hz the buffer groups points in threes, about every 24 ms of signal.
        batcher = new BatchBuffer<>(getSampleRate(), batchDispatcher, 2);
    }

    public void addListener(StreamListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(StreamListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void start(String token, Long userId, Long ecgId) {
        dataChannel.start(token, userId, ecgId);
    }


    protected int getSampleRate() {
        return 125;
    }

    protected int getPacketSize() {
        return 7;
    }

    public void stop() {
        dataChannel.stop();
        batcher.stop();
    }

}
