package com.obvifen.sdk.http;

/**
 * 服务器错误体 {"errorCode":int,"message":String} 的模型（由 Json.fromJson 解析）。
 * 不是 Throwable：Gson 不能反射 java.lang.Throwable 的字段。
 */
public class HttpException
{
    /** 1001 = 账号未激活 */
    public int errorCode;
    public String message;
}
