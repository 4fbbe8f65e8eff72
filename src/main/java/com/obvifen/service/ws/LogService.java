/*
 * Sends client logs to the server in three shapes: one record or an array of records, each as
 * JSON, or the whole content of a log file as raw bytes labelled application/octet-stream. Unlike
 * the other services it keeps no Context field: every call takes the client from the application
 * singleton, so it needs no constructor argument and works without a screen.
 */
package com.obvifen.service.ws;

import com.obvifen.model.LogModels;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.Json;

public class LogService extends BasicService
{
    public void uploadSingleLog(LogModels.LogModel log, HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(BaseApplication.getInstance())
                .PostJson(getUploadSingleLogURL(), Json.toJson(log).toString(), callback);
    }

    /**
     * The whole array goes in one JSON body and one request, so the server gets all records
     * together or none of them.
     */
    public void uploadBatchLog(LogModels.LogModel[] logs, HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(BaseApplication.getInstance())
                .PostJson(getUploadBatchLogURL(), Json.toJson(logs).toString(), callback);
    }

    /**
     * 上传一个日志文件的全部内容
     */
    public void uploadLogFile(byte[] file, HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(BaseApplication.getInstance())
                .PostBytes(getUploadLogFileURL(), file, "application/octet-stream", callback);
    }
}
