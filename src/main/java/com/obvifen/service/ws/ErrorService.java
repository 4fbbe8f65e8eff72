/*
 * Decodes server error bodies after failed requests. registerError shows the server's message as a
 * Toast. addEcgError puts the still-open record into the public ecgDataModel field, for the caller
 * to read right after.
 */
package com.obvifen.service.ws;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.HttpException;
import com.obvifen.utils.Json;

/**
 * 解析服务器错误体 {"errorCode":int,"message":String,"data":{...}}（不发请求）。
 */
public class ErrorService extends BasicService
{
    Context mContext;

    /** addEcgError 解析出的服务器上仍未结束的测量记录；没有则为 null */
    public EcgDataModel ecgDataModel;

    public ErrorService(Context context)
    {
        mContext = context;
    }

    /**
     * 注册失败：提示服务器给出的错误信息
     */
    public void registerError(String errorMsg)
    {
        String text = errorMsg;
        try
        {
            // Falls back to the raw text when it is not JSON or has an empty message. Toast needs
            // a looper thread, which HttpCallback's main-thread calls provide.
            HttpException error = Json.fromJson(errorMsg, HttpException.class);
            if (error != null && !TextUtils.isEmpty(error.message))
            {
                text = error.message;
            }
        }
        catch (Exception e)
        {
            // 不是 JSON：原样提示
        }
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 添加测量失败：错误体的 data 是上一条未结束的记录，存入 {@link #ecgDataModel}
     */
    public void addEcgError(String errorMsg)
    {
        // Cleared first, so a record from an earlier call never survives a body without data.
        ecgDataModel = null;
        // Malformed JSON makes parse throw, and that is not caught here.
        JsonElement root = new JsonParser().parse(errorMsg);
        if (root.isJsonObject())
        {
            JsonObject obj = root.getAsJsonObject();
            JsonElement data = obj.get("data");
            if (data != null && data.isJsonObject())
            {
                ecgDataModel = Json.fromJson(data.toString(), EcgDataModel.class);
            }
        }
    }
}
