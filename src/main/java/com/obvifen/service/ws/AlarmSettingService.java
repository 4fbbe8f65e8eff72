/*
 * Reads and saves the ECG alarm settings of the stored account on the server. Each call reads the
 * account id from PrefStore at that moment, builds the URL with BasicService, and hands the
 * request to the shared asynchronous client, which reports back through the callback.
 */
package com.obvifen.service.ws;

import android.content.Context;
import android.util.Log;

import com.obvifen.model.AlarmSettingModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.utils.Json;
import com.obvifen.utils.PrefStore;

public class AlarmSettingService extends BasicService
{
    Context mContext;

    public AlarmSettingService(Context context)
    {
        mContext = context;
    }

    /**
     * Sends a GET request to the alarm settings URL of the current account; the callback receives
     * the raw response.
     */
    public void getAlarmSetting(HttpCallback<AsynClient.HttpResponse> callback)
    {
        String url = getEcgAlarmSettingUrl(PrefStore.getAccountId(mContext));

        AsynHttpClient
                .defaultInstance(mContext)
                .Get(url, callback);
    }

    /**
     * Serializes the model to JSON, logs it, and posts it as the request body to the saveJson URL
     * of the same account.
     */
    public void updateAlarmSetting(AlarmSettingModel src, HttpCallback<AsynClient.HttpResponse> callback)
    {
        String settingJson = Json.toJson(src).toString();
        Log.d("AlarmSettingService","设置预警--" + settingJson);
        String url = setEcgAlarmSettingUrl(PrefStore.getAccountId(mContext));

        AsynHttpClient
                .defaultInstance(mContext)
                .PostJson(url, settingJson, callback);
    }
}
