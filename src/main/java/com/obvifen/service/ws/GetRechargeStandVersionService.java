/*
 * Asks the server which charging-stand version an account has, with a GET on a URL built from the
 * given account id. Nothing here reads the body: reading the plain-text version, and treating an
 * empty body as unknown, is the callback's job.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.HttpCallback;

public class GetRechargeStandVersionService extends BasicService
{
    Context mContext;

    public GetRechargeStandVersionService(Context context)
    {
        mContext = context;
    }

    /**
     * 用户充电座的版本：纯文本 0/1/2，空响应体表示未知（按 0 处理）
     */
    public void getRechargeStandVersion(String accountId, HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getRechargeStandVersionUrl(accountId), callback);
    }
}
