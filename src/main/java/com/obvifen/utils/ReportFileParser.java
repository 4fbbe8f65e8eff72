package com.obvifen.utils;

import com.google.gson.JsonParseException;
import com.obvifen.model.HRVModel;
import com.obvifen.model.OSAModel;

/**
 * The OSA and HRV analysis files the backend writes to object storage: JSON objects whose keys
 * are the models' field names.
 */
public class ReportFileParser {

    /** Null when the text is not such a JSON object. */
    public static OSAModel toOSAModel(String text) {
        return parse(text, OSAModel.class);
    }

    /** Null when the text is not such a JSON object. */
    public static HRVModel toHRVModel(String text) {
        return parse(text, HRVModel.class);
    }

    private static <T> T parse(String text, Class<T> cls) {
        try {
            return Json.fromJson(text, cls);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
