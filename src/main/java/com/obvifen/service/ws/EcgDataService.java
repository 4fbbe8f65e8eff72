/*
 * Wraps the ECG record endpoints. Each method builds a URL with BasicService helpers and hands it
 * to the AsynHttpClient singleton as a GET, JSON POST or DELETE. Every callback therefore arrives
 * on the main thread with the raw response body. No method parses the response; callers decode
 * HttpResponse.data themselves.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.utils.Json;

import java.util.LinkedHashMap;
import java.util.Map;

public class EcgDataService extends BasicService
{
    /**
     * Used only to reach the singleton, which keeps whichever context first created it.
     */
    Context mContext;

    public EcgDataService(Context context)
    {
        mContext = context;
    }

    /**
     * 在服务器上新建测量记录，返回带 id 的 EcgDataModel。
     * 上一条记录未结束时失败，错误体的 data 为该记录（见 ErrorService.addEcgError）
     */
    public void addEcgData(EcgDataModel model, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // Sends the whole model, serialised by Json.toJson, as the JSON body.
        AsynHttpClient
                .defaultInstance(mContext)
                .PostJson(addEcgDataUrl(), Json.toJson(model).toString(), callback);
    }

    /**
     * 结束测量：{id, closeType, status, timeend, timeuploadbegin, timeuploadend}
     */
    public void closeEcgMeasure(EcgDataModel model, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // model.id selects the record in the URL, and the same model also goes in the body.
        AsynHttpClient
                .defaultInstance(mContext)
                .PostJson(closeEcgMeasureUrl(model.id), Json.toJson(model).toString(), callback);
    }

    public void deleteEcgData(long ecgId, HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Delete(deleteEcgDataUrl(ecgId), callback);
    }

    /**
     * 清除服务器上未上传完的离线记录
     */
    public void deleteOfflineEcg(HttpCallback<AsynClient.HttpResponse> callback)
    {
        // Uses the fixed URL_DELETE_OFFLINE_RECORD, with no record id.
        AsynHttpClient
                .defaultInstance(mContext)
                .Delete(URL_DELETE_OFFLINE_RECORD, callback);
    }

    /**
     * 记录详情（审核状态、结束时间、评分等）
     */
    public void getAuditState(long ecgId, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // Uses the getEcgRecord URL builder.
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getEcgRecord(ecgId), callback);
    }

    /**
     * GET on the record's doctor-result URL; the body is passed through untouched.
     */
    public void getDoctorResult(long ecgId, HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getResultUrl(ecgId), callback);
    }

    /**
     * GET on this record's statistics URL.
     */
    public void getTotalStatistic(long ecgId, HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getTotalStatisticUrl(ecgId), callback);
    }

    /**
     * GET on this record's event URL.
     */
    public void getEvent(long ecgId, HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getEventUrl(ecgId), callback);
    }

    /**
     * 报告分享码（纯文本）
     */
    public void getShareCode(int ecgId, HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getShareCodeUrl(ecgId), callback);
    }

    /**
     * 应用签名（纯文本）
     */
    public void getEcgSign(HttpCallback<AsynClient.HttpResponse> callback)
    {
        // Fixed URL_SIGN endpoint with no parameters.
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(URL_SIGN, callback);
    }

    /**
     * 未结束的测量记录：空响应体表示没有
     */
    public void getUnfinishRecord(HttpCallback<AsynClient.HttpResponse> callback)
    {
        // An empty body arrives as data "", which parse turns into null.
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getUnfinishRecordURL(), callback);
    }

    /**
     * 数据补全完成后上传结束时间
     *
     * @param status 2 为完整
     * @param time   yyyy-MM-dd HH:mm:ss
     */
    public void updateUploadTime(int ecgId, int status, String time, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // LinkedHashMap keeps insertion order, so the fields iterate as id, status, timeuploadend
        // when serialised.
        Map<String, Object> fields = new LinkedHashMap<>();
        // id goes in both the URL and the body.
        fields.put("id", ecgId);
        fields.put("status", status);
        fields.put("timeuploadend", time);

        AsynHttpClient
                .defaultInstance(mContext)
                .PostJson(updateUploadTimeUrl(ecgId), Json.toJson(fields).toString(), callback);
    }
}
