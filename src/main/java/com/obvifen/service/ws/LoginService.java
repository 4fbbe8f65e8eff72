/*
 * Logs in by posting a form with the username and password to the fixed URL_LOGIN. The
 * LinkedHashMap hands the two fields to the client in the order they are put. The token and
 * account data in the reply go to the callback, which is where they are read and stored.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.HttpCallback;

import java.util.LinkedHashMap;
import java.util.Map;

public class LoginService extends BasicService
{
    Context mContext;

    public LoginService(Context context)
    {
        mContext = context;
    }

    /**
     * 登录，成功返回 {token, accountId, expired, limitUserNum, code}
     */
    public void login(String user, String password, HttpCallback<AsynClient.HttpResponse> callback)
    {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("username", user);
        params.put("password", password);

        AsynHttpClient
                .defaultInstance(mContext)
                .PostForm(URL_LOGIN, params, callback);
    }
}
