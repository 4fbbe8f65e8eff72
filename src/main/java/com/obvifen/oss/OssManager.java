package com.obvifen.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.obvifen.service.ws.BasicService;
import com.obvifen.utils.EcgFileUtils;

import java.net.URI;

/**
 * ECG records in object storage, through the OSS SDK, on the endpoint and bucket set in
 * BasicService (OSS_ENDPOINT, OSS_BUCKET).
 * Keys, one per record and kind:
 * ecg/&lt;id&gt;   raw ECG data: appended while measuring, put whole after a quick test or a
 *               holter download, read back to draw the wave and to measure an append;
 * event/&lt;id&gt; the patch's event data of a holter record;
 * osa/&lt;id&gt;, hrv/&lt;id&gt; analysis text written by the backend, only read here.
 * The SDK calls back on its worker threads; callers post their UI work themselves.
 */
public class OssManager {
    // The SDK signs every request, so it needs a key pair; the object store does not check it.
    private static final String ACCESS_KEY_ID = "obvifen-app";
    private static final String ACCESS_KEY_SECRET = "obvifen-app-secret";

    private final OSS oss;

    public OssManager(Context context) {
        // For an endpoint given by IP (such as the object-storage stand-in) the SDK puts only the key
        // in the path and sends ipWithHeader as the Host header (unset, every request fails), so it
        // names the bucket as OSS's own host names do: bucket.host. Other endpoints ignore it.
        ClientConfiguration conf = new ClientConfiguration();
        conf.setIpWithHeader(BasicService.OSS_BUCKET + "." + URI.create(BasicService.OSS_ENDPOINT).getAuthority());
        oss = new OSSClient(context.getApplicationContext(), BasicService.OSS_ENDPOINT,
                new OSSPlainTextAKSKCredentialProvider(ACCESS_KEY_ID, ACCESS_KEY_SECRET), conf);
    }

    private static String ecgKey(String ecgId) {
        return "ecg/" + ecgId;
    }

    /** Appends data at position of the record's ECG object; the result carries the next position. */
    public void appendEcgData(String ecgId, byte[] data, long position,
                              OSSCompletedCallback<AppendObjectRequest, AppendObjectResult> callback) {
        AppendObjectRequest request = new AppendObjectRequest(BasicService.OSS_BUCKET, ecgKey(ecgId), data);
        request.setPosition(position);
        oss.asyncAppendObject(request, callback);
    }

    /** Puts the given bytes as the record's whole ECG object (quick test: header + samples). */
    public void uploadEcgData(long ecgId, byte[] data,
                              OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        oss.asyncPutObject(new PutObjectRequest(BasicService.OSS_BUCKET, ecgKey(String.valueOf(ecgId)), data), callback);
    }

    /** Puts the record's local ECG file (ObviFen/test/ecgData_&lt;id&gt;) as its whole ECG object. */
    public void uploadEcgData(long ecgId, OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        oss.asyncPutObject(new PutObjectRequest(BasicService.OSS_BUCKET, ecgKey(String.valueOf(ecgId)),
                EcgFileUtils.getEcgFile(ecgId).getPath()), callback);
    }

    public void uploadEventData(long ecgId, byte[] data,
                                OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        oss.asyncPutObject(new PutObjectRequest(BasicService.OSS_BUCKET, "event/" + ecgId, data), callback);
    }

    public void downloadEcgData(long ecgId, OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback) {
        get(ecgKey(String.valueOf(ecgId)), callback);
    }

    public void downloadOSA(long ecgId, OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback) {
        get("osa/" + ecgId, callback);
    }

    public void downloadHRV(long ecgId, OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback) {
        get("hrv/" + ecgId, callback);
    }

    private void get(String key, OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback) {
        oss.asyncGetObject(new GetObjectRequest(BasicService.OSS_BUCKET, key), callback);
    }
}
