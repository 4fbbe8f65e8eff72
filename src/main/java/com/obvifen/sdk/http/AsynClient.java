package com.obvifen.sdk.http;

import com.google.gson.Gson;

/**
 * 异步 HTTP 客户端的公共部分：响应对象 {@link HttpResponse}。
 * 实现见 {@link AsynHttpClient}。
 */
public class AsynClient
{
    /**
     * 一次成功（2xx）请求的结果。后端不加信封，响应体本身就是数据：
     * JSON 对象、JSON 数组、纯文本或数字。
     */
    public static class HttpResponse
    {
        /** 原始响应体文本；空响应体为 ""，不为 null */
        public String data = "";
        /** HTTP 状态文本（仅用于日志） */
        public String message;

        /** 按 JSON 解析响应体；空响应体返回 null */
        public <T> T parse(Class<T> cls)
        {
            return new Gson().fromJson(data, cls);
        }
    }
}
