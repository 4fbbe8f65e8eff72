package com.obvifen.ui;

import com.google.gson.Gson;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.model.EcgDataModel;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.component.BaseApplication;

/** Records of the signed-in account on the backend stand-in, and ECG files as the patch records them. */
public final class Reports {
    private Reports() {
    }

    /** A record of this type added through the app's own service, then given these fields (JSON). @return its id */
    public static int add(int type, String fields) throws Exception {
        EcgDataModel record = new EcgDataModel();
        record.type = (short) type;
        String body = SignIn.answer(cb -> new EcgDataService(BaseApplication.getInstance()).addEcgData(record, cb));
        int id = new Gson().fromJson(body, EcgDataModel.class).id;
        BackendStandIn.shared().updateRecord(id, fields);
        return id;
    }

    /** seconds of 125 Hz samples (16-bit big-endian words): the baseline with a 1 mV peak once a second */
    public static byte[] wave(int seconds) {
        byte[] data = new byte[seconds * 125 * 2];
        for (int i = 0; i < seconds * 125; i++) {
            int sample = i % 125 < 3 ? 205 : 0;
            data[2 * i] = (byte) (sample >> 8);
            data[2 * i + 1] = (byte) sample;
        }
        return data;
    }
}
