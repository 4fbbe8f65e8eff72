/*
 * Wraps the requests for signing up and for resetting a lost password. Each flow is two separate
 * calls: one asks for an SMS code, by phone number (plus the picture captcha when signing up), and
 * one submits it. Sign-up submits the whole RegisterModel as JSON, and the reset posts phone, code
 * and new password as a form. Nothing here links the code request to the later submit, so the
 * caller must keep the code it got and pass it on; every call builds its parameters fresh and
 * sends them to a fixed URL constant.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.model.RegisterModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.utils.Json;

import java.util.LinkedHashMap;
import java.util.Map;

public class RegisterService extends BasicService
{
    Context mContext;

    public RegisterService(Context context)
    {
        mContext = context;
    }

    /**
     * 获取注册短信验证码
     *
     * @param captcha 图形验证码
     */
    public void getRegisterVerifyCode(String phone, String captcha, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // The form keys phone and captcha are the names the server receives; the captcha is the
        // text the user read from the picture, sent with no checks here.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("phone", phone);
        params.put("captcha", captcha);

        AsynHttpClient
                .defaultInstance(mContext)
                .PostForm(URL_GET_REGISTER_VERIFY_CODE, params, callback);
    }

    public void register(RegisterModel model, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // Unlike the other calls here, sign-up sends the whole model as one JSON document, so
        // every field the model serialises goes in the same request.
        String json = Json.toJson(model).toString();

        AsynHttpClient
                .defaultInstance(mContext)
                .PostJson(URL_REGISTER, json, callback);
    }

    /**
     * 忘记密码：获取短信验证码
     */
    public void getForgetPasswordVerifyCode(String phone, HttpCallback<AsynClient.HttpResponse> callback)
    {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("phone", phone);

        AsynHttpClient
                .defaultInstance(mContext)
                .PostForm(URL_GET_FORGET_PASSWORD_VERIFY_CODE, params, callback);
    }

    /**
     * 忘记密码：用短信验证码设置新密码
     */
    public void forgetPassword(String phone, String verifyCode, String password, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // All three fields travel in one form; verifyCode should be the code sent to this same
        // phone by getForgetPasswordVerifyCode.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("phone", phone);
        params.put("verifyCode", verifyCode);
        params.put("password", password);

        AsynHttpClient
                .defaultInstance(mContext)
                .PostForm(URL_FORGET_PASSWORD, params, callback);
    }
}
