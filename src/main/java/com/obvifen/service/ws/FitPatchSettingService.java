/*
 * Reports the patch bound to this account to the server. setFitpatchInfo turns the model into a
 * JSON string and posts it to the URL built by the inherited getSetFitpatchUrl(), using the client
 * tied to the stored context; the server's reply or the failure goes only to the callback.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.utils.Json;

public class FitPatchSettingService extends BasicService
{
    Context mContext;

    public FitPatchSettingService(Context context)
    {
        mContext = context;
    }

    /**
     * 上报绑定的贴片信息 {name, mac, serialNumber, model, firmwareVersion, highPassFilterValue, powerFrequencyFilter}
     */
    public void setFitpatchInfo(FitpatchModel model, HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .PostJson(getSetFitpatchUrl(), Json.toJson(model).toString(), callback);
    }
}
