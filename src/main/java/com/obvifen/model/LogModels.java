/*
 * Groups log-upload models; the nested LogModel declares no fields.
 */
package com.obvifen.model;

/**
 * 日志上传模型.
 */
public class LogModels {

    public static class LogModel {
    }
}
