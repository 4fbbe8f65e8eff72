package com.obvifen.sdk.http;

/**
 * HTTP 请求结果回调，总在主线程调用。
 * <p>
 * onFailure 的 msg：网络（传输）错误时包含 "Network"；HTTP 401 时为 "401"；
 * 其他非 2xx 时为服务器返回的错误体（如 {"errorCode":1001,"message":"..."}）。
 * t 从不为 null，且 t.getMessage() 不为 null。
 */
public interface HttpCallback<T>
{
    void onSuccess(T t);

    void onFailure(String msg, Throwable t);
}
