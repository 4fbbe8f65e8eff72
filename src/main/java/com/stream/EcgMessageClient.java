package com.stream;

/**
 * The stream client of an ECG record: each pack of patch bytes goes out as an acked StreamCommand.
 */
public class EcgMessageClient extends MessageClient {

    public EcgMessageClient(String token, String clientId) {
        super(token, clientId);
    }

    public boolean sendEcgDataPack(long ecgId, int index, byte[] data, WebCommand.Callback cb) {
        return sendData(new WebCommand.StreamCommand(ecgId, index, data, true), cb);
    }
}
