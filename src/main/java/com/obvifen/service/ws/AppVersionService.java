/*
 * Fetches the app and firmware version records with plain GET requests on the shared asynchronous
 * client. Neither request carries account data.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.HttpCallback;

public class AppVersionService extends BasicService
{
    Context mContext;

    public AppVersionService(Context context)
    {
        mContext = context;
    }

    /**
     * URL_APP_VERSION is built on its own APP_VERSION base, not on URL, so the obvifen.host and
     * obvifen.port settings do not affect it.
     */
    public void getAppVersion(HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(URL_APP_VERSION, callback);
    }

    public void getFirmwareVersion(HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(URL_FIRMWARE_VERSION, callback);
    }

}
