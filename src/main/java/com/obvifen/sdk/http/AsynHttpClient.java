/*
 * Sends GET, POST and DELETE requests through one shared OkHttpClient and reports each outcome on
 * the main thread. Each public verb method builds an optional body and funnels into send. send
 * attaches the stored token and enqueues the call, then turns the reply into either an
 * HttpResponse or a failure message with an IOException. success and failure post to the
 * main-looper Handler, and they drop the result when the callback is null.
 */
package com.obvifen.sdk.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvifen.utils.PrefStore;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 基于 okhttp3 的异步 HTTP 客户端（单例）。
 * <p>
 * 每个请求都带上登录保存的 token（请求头 {@link #TOKEN_HEADER}，未登录时为 ""）。
 * 结果通过主线程 Handler 回调；回调为 null 时请求照常发送，结果丢弃。
 * 失败约定见 {@link HttpCallback}。
 */
public class AsynHttpClient extends AsynClient
{
    private static final String TAG = "AsynHttpClient";

    /** 携带登录 token 的请求头 */
    public static final String TOKEN_HEADER = "token";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Process-wide singleton, created lazily under the class lock in defaultInstance.
     */
    private static AsynHttpClient instance;

    private final Context mContext;
    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private AsynHttpClient(Context context)
    {
        mContext = context;
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument. The application context is stored when available, otherwise the given one.
     */
    public static synchronized AsynHttpClient defaultInstance(Context context)
    {
        if (instance == null)
        {
            Context app = context.getApplicationContext();
            instance = new AsynHttpClient(app != null ? app : context);
        }
        return instance;
    }

    public void Get(String url, HttpCallback<HttpResponse> callback)
    {
        send(url, "GET", null, callback);
    }

    public void PostJson(String url, String json, HttpCallback<HttpResponse> callback)
    {
        // A null json string is sent as an empty JSON-typed body rather than failing.
        send(url, "POST", RequestBody.create(JSON, json == null ? "" : json), callback);
    }

    /** 表单提交（application/x-www-form-urlencoded）；params 可为空 */
    public void PostForm(String url, Map<String, String> params, HttpCallback<HttpResponse> callback)
    {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null)
        {
            for (Map.Entry<String, String> e : params.entrySet())
            {
                // Null values are sent as empty strings, so the key stays in the form.
                form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        send(url, "POST", form.build(), callback);
    }

    /** 上传原始字节（头像 PNG、日志文件） */
    public void PostBytes(String url, byte[] data, String contentType, HttpCallback<HttpResponse> callback)
    {
        send(url, "POST", RequestBody.create(MediaType.parse(contentType), data == null ? new byte[0] : data), callback);
    }

    public void Delete(String url, HttpCallback<HttpResponse> callback)
    {
        send(url, "DELETE", null, callback);
    }

    private void send(final String url, String method, RequestBody body, final HttpCallback<HttpResponse> callback)
    {
        // The token is read on every request, so a new login applies to the next call. A missing
        // token sends an empty header.
        String token = PrefStore.getToken(mContext);
        Request request;
        try
        {
            request = new Request.Builder()
                    .url(url)
                    .header(TOKEN_HEADER, token == null ? "" : token)
                    .method(method, body)
                    .build();
        }
        catch (IllegalArgumentException e)
        {
            // OkHttp's builder throws IllegalArgumentException for a malformed URL. The failure is
            // posted like a network error, so callers still find "Network" in msg.
            Log.e(TAG, "bad url " + url, e);
            failure(callback, "Network error: bad url " + url, new IOException("Network error: bad url " + url, e));
            return;
        }

        mClient.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.e(TAG, "request fail " + url + " : " + e);
                failure(callback, "Network error: " + e, new IOException("Network error: " + e, e));
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                String text;
                try
                {
                    ResponseBody responseBody = response.body();
                    // A missing body counts as an empty string, which keeps HttpResponse.data
                    // non-null.
                    text = responseBody == null ? "" : responseBody.string();
                }
                catch (IOException e)
                {
                    // A read error is routed through onFailure, so it reports as a network error.
                    // The finally block still closes the response first.
                    onFailure(call, e);
                    return;
                }
                finally
                {
                    response.close();
                }

                // The status code and message are still readable after close, because they come
                // from the response line, not the body.
                int code = response.code();
                if (response.isSuccessful())
                {
                    HttpResponse result = new HttpResponse();
                    result.data = text;
                    result.message = response.message();
                    success(callback, result);
                }
                else
                {
                    String status = "HTTP " + code + " " + response.message();
                    Log.e(TAG, "request fail " + url + " : " + status + " " + text);
                    // 401 gets the fixed msg "401", so callers can test for it directly instead of
                    // parsing the body.
                    if (code == 401)
                    {
                        failure(callback, "401", new IOException(status));
                    }
                    else
                    {
                        // 错误体为空时给出状态行，避免空消息
                        failure(callback, text.isEmpty() ? status : text, new IOException(status + ": " + text));
                    }
                }
            }
        });
    }

    /**
     * Posting to the main-looper Handler means onSuccess never runs on OkHttp's worker thread.
     * With a null callback nothing is posted.
     */
    private void success(final HttpCallback<HttpResponse> callback, final HttpResponse result)
    {
        if (callback == null)
        {
            return;
        }
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onSuccess(result);
            }
        });
    }

    /**
     * Same main-thread hand-off as success. msg and t come straight from send.
     */
    private void failure(final HttpCallback<HttpResponse> callback, final String msg, final Throwable t)
    {
        if (callback == null)
        {
            return;
        }
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onFailure(msg, t);
            }
        });
    }
}
