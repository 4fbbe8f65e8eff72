/*
 * Mirrors the nested reverse-geocoding JSON, so the address text is reached through getResult()
 * and then getFormatted_address().
 */
package com.obvifen.model;

/**
 * 逆地理编码结果 {"result":{"formatted_address":"…"}}.
 */
public class DetailLocationModel {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String formatted_address;

        public String getFormatted_address() {
            return formatted_address;
        }
    }
}
