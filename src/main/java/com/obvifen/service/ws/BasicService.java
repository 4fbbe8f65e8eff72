/*
 * Holds the server addresses and builds the request URLs for the web-service classes that extend
 * it. The static fields read their settings once, when the class loads, and compose base URLs from
 * them in declaration order. The final URL_* constants keep the values they had at that moment.
 * The instance methods append paths and query values to URL each time they are called, and the
 * callers pass the results to the HTTP client.
 */
package com.obvifen.service.ws;

import android.text.TextUtils;

public class BasicService
{
    // Scheme, hosts and ports are settings: the system properties obvifen.* override the defaults
    // (tests and the start command point them at plain HTTP on 127.0.0.1). Every URL below is built
    // from them: https (wss for the stream) unless obvifen.scheme says http.
    public static String SCHEME = System.getProperty("obvifen.scheme", "https");
    /**
     * Unlike BASEURL, this value is a full base URL with its own scheme, so obvifen.scheme and
     * obvifen.port do not change URL_APP_VERSION.
     */
    public static String APP_VERSION = System.getProperty("obvifen.appVersionHost", "https://api.healthpatch.example");
    public static String BASEURL = System.getProperty("obvifen.host", "api3.healthpatch.example");
    public static String BASEURL_Stream = System.getProperty("obvifen.streamHost", "stream2.healthpatch.example");
    public static String BASEURL_Stream1 = "stream2.healthpatch.example";
    public static String IP = "203.0.113.10";
    /**
     * The default port is 443 only when SCHEME is exactly "https"; any other value, such as
     * "http", gives 80.
     */
    public static String PORT = System.getProperty("obvifen.port", SCHEME.equals("https") ? "443" : "80");
    public static String PORT_Stream = System.getProperty("obvifen.streamPort", SCHEME.equals("https") ? "443" : "80");
    public static String mqUrl = SCHEME.replace("http", "ws") + "://" + BASEURL_Stream + ":" + PORT_Stream + "/api/message/room/chat";

    // Object storage (OssManager): endpoint and bucket.
    public static String OSS_ENDPOINT = System.getProperty("obvifen.ossEndpoint", "https://oss.healthpatch.example");
    public static String OSS_BUCKET = System.getProperty("obvifen.ossBucket", "obvifen-ecg");


    public static String URL = SCHEME + "://" + BASEURL + ":" + PORT;
    /**
     * The file name is appended as given, with no encoding; for example, INTRO_IMAGE_URL1 ends in
     * "/api/images?filename=intro1.jpg".
     */
    public static String IMAGE_URL = URL + "/api/images?filename=";
    public static String FILE_URL = URL + "/api/files?filename=";

    public static String INTRO_IMAGE_URL1 = IMAGE_URL + "intro1.jpg";
    public static String INTRO_IMAGE_URL2 = IMAGE_URL + "intro2.jpg";
    public static String INTRO_IMAGE_URL3 = IMAGE_URL + "intro3.jpg";

    public static String APP_START_IMAGE_URL = IMAGE_URL + "welcom.jpg";


    /**
     * These final constants are fixed when the class loads. If URL is reassigned later, they keep
     * the old base, while the methods below read the new value on each call.
     */
    public static final String URL_SIGN = URL + "/api/app/sign";
    public static final String URL_LOGIN = URL + "/login";          //登录
    public static final String URL_LOGIN2 = URL + "/login2";          //登录
    public static final String URL_REGISTER = URL + "/api/register";
    public static final String URL_PICTURE_CODE = URL + "/api/verification/captcha";                    //图形验证码
    public static final String URL_GET_REGISTER_VERIFY_CODE = URL + "/api/account/register/verification";
    public static final String URL_FORGET_PASSWORD = URL + "/api/account/changePassword";
    public static final String URL_GET_FORGET_PASSWORD_VERIFY_CODE = URL + "/api/account/changePassword/sendSmsCode";
    public static final String URL_UPLOAD_IMAGE = URL + "/api/account/avatar";
    public static final String URL_ADD_USER = URL + "/account/me/user/add";
    public static final String URL_GET_ADD_USER_VERIFY_CODE = URL + "/account/me/verification/changuserphone";
    public static final String URL_GET_USERS = URL + "/account/me/users";
    /**
     * Ends with "id=", so callers append the id themselves; getSetFitpatchUrl returns the same
     * path without the query.
     */
    public static final String URL_SET_FITPATCH = URL + "/api/ecg/fitpatch-h1/saveJson?id=";
    public static final String URL_VERIFY_CODE = URL + "/account/me/user/updateuser/verifycode";
    public static final String URL_APP_VERSION = APP_VERSION + "/api/sys/soft/FitPatch-H1/4";
    public static final String URL_FIRMWARE_VERSION = URL + "/api/sys/soft/FitPatch-H1/1";
    public static final String URL_AUTH_ACTIVATE = URL + "/account/me/activate";
    public static final String URL_REMAIN = URL + "/account/me/getUserAuthCodeList";
    public static final String URL_TUTORIALS = URL + "/api/news/listjson?category=3";
    public static final String URL_ALLERGY = URL + "/api/sys/dict/allergy";
    public static final String URL_HOSPITAL = URL + "/api/organization/find";
    public static final String URL_DELETE_OFFLINE_RECORD = URL + "/api/ecg/record/cleanOfflineData";
    public static final String URL_PUT_SLEEP_QUALITY = URL + "/api/account/sleep/putSleepQuality";

    /**
     * Every builder below joins its arguments into the string as they are, with no URL encoding. A
     * null String argument is written as the text "null".
     */
    public String doctorUrl(String groupId)
    {
        return URL + "/api/organizationUser/getDoctors?orgId=" + groupId;
    }

    public String getResultUrl(long ecgId)
    {
        return URL + "/api/ecg/" + ecgId + "/report/lasted";
    }

    public String getUserUrl(String accountId)
    {
        return URL + "/api/account/getJson?id=" + accountId;
    }

    public String updatePhotoUrl(String accountId)
    {
        return URL + "/account/me/user/" + accountId + "/updateimage";
    }

    public String updateUserInfoUrl(String accountId)
    {
        return URL + "/api/account/saveJson?id=" + accountId;
    }

    public String deleteUserUrl(String accountId)
    {
        return URL + "/account/me/user/" + accountId;
    }

    /**
     * AlarmSettingService reads the settings with a GET to this URL and saves them with a JSON
     * POST to the saveJson URL below.
     */
    public String getEcgAlarmSettingUrl(String accountId)
    {
        return URL + "/api/account/" + accountId + "/ecg/alarmSetting/getJson";
    }

    public String setEcgAlarmSettingUrl(String accountId)
    {
        return URL + "/api/account/" + accountId + "/ecg/alarmSetting/saveJson";
    }

    public String getFitpatchSetting(String instrumentId)
    {
        return URL + "/api/ecg/fitpatch-h1?mac=" + instrumentId;
    }

    public String getSetFitpatchUrl()
    {
        return URL + "/api/ecg/fitpatch-h1/saveJson";
    }

    public String getEcgDatasUrl(String accountId)
    {
        return URL + "/api/ecg/record?accountId=" + accountId;
    }

    /**
     * @param date      查询日期
     * @param accountId 用户id
     * @param offset    偏移量
     * @param pageSize  每页数量
     * @des 根据日期分页查询报告
     */
    public String getReportsURL(String date, String accountId, int offset, int pageSize)
    {
        // Offset and limit are copied through unchanged. For example, date "x", account "42",
        // offset 20 and pageSize 10 give URL +
        // "/api/ecg/record?q=x&accountId=42&offset=20&limit=10".
        if (!TextUtils.isEmpty(accountId))
            return URL + "/api/ecg/record?q=" + date + "&accountId=" + accountId + "&offset=" + offset + "&limit=" + pageSize;
        else
            return URL + "/api/ecg/record?q=" + date + "&accountId=" + accountId + "&offset=" + offset + "&limit=" + pageSize;
    }

    public String addEcgDataUrl()
    {
        return URL + "/api/ecg/record";
    }

    public String updateEcgDataUrl(String userId, long ecgId)
    {
        return URL + "/account/me/user/" + userId + "/ecg/" + ecgId + "/update";
    }

    public String closeEcgMeasureUrl(long ecgId)
    {
        return URL + "/api/ecg/" + ecgId + "/close";
    }

    public String deleteEcgDataUrl(long ecgId)
    {
        return URL + "/api/ecg/record?id=" + ecgId;
    }

    /**
     * Both offsets are sent as query values; for example, ecgId 7 with offsets 0 and 500 gives
     * "/api/ecg/7/data?initOffset=0&termOffset=500".
     */
    public String getDataUrl(long ecgId, long initOffset, long termOffset)
    {
        return URL + "/api/ecg/" + ecgId + "/data?initOffset=" + initOffset + "&termOffset=" + termOffset;
    }

    public String addDataUrl(long ecgId)
    {
        return URL + "/api/ecg/" + ecgId + "/data";
    }

    /**
     * This group of builders shares the form URL + "/api/ecg/{ecgId}/" plus a resource name, such
     * as qrs, event or trend.
     */
    public String getQrsUrl(long ecgId)
    {
        return URL + "/api/ecg/" + ecgId + "/qrs";
    }

    public String getEventTotalUrl(long ecgId)
    {
        return URL + "/api/ecg/" + ecgId + "/event/total";
    }

    public String getEventUrl(long ecgId)
    {
        return URL + "/api/ecg/" + ecgId + "/event";
    }

    public String getIntervalStatisticUrl(long ecgId)
    {
        return URL + "/api/ecg/" + ecgId + "/intervalstatistic";
    }

    public String getTotalStatisticUrl(long ecgId)
    {
        return URL + "/api/ecg/" + ecgId + "/totalstatistic";
    }

    public String getTrendUrl(long ecgId)
    {
        return URL + "/api/ecg/" + ecgId + "/trend";
    }

    public String getHrhistUrl(long ecgId)
    {
        return URL + "/api/ecg/" + ecgId + "/hrhist";
    }

    /**
     * Unlike the /api/ecg group, these paths sit under /account/me/user/{userId}, so they need
     * both the user id and the ECG id.
     */
    public String getReportUrl(String userId, long ecgId)
    {
        return URL + "/account/me/user/" + userId + "/ecg/" + ecgId + "/report";
    }

    public String getAuditStateUrl(String userId, long ecgId)
    {
        return URL + "/account/me/user/" + userId + "/ecg/" + ecgId;
    }

    public String getEcgRecord(long ecgId)
    {
        return URL + "/api/ecg/record/" + ecgId;
    }

    public String getFamillyListUrl()
    {
        return URL + "/api/account/bind/listjson";
    }

    public String getUserByPhoneUrl(String phone)
    {
        return URL + "/api/account/find?phone=" + phone;
    }


    public String getAddFamillyUrl()
    {
        return URL + "/api/account/bindRequest";
    }

    public String agreeAddUrl(String userId)
    {
        return URL + "/api/account/bind/" + userId + "/agree";
    }

    public String getRequestRecordUrl()
    {
        return URL + "/api/account/bindResponseRecords";
    }

    public String updateReadFlag(String recordId)
    {
        return URL + "/api/account/bind/read?id=" + recordId;
    }

    public String deletFanilly(String userId)
    {
        return URL + "/api/account/unbind/" + userId;
    }

    public String getLocationUrl(String accountId)
    {
        return URL + "/api/location/account/" + accountId;
    }

    public String uploadLocationUrl()
    {
        return URL + "/api/location/saveJson";
    }

    public String getFractionUrl(long ecgId)
    {
        return URL + "/api/ecg/" + ecgId + "/grade";
    }

    /**
     * @des 获取睡眠质量列表
     */
    public String getSleepQulityListUrl()
    {
        return URL + "/api/sys/dict/sleep-quality";
    }

    /**
     * @des 获取睡眠质量
     */
    public String getSleepQuality()
    {
        return URL + "/api/account/sleep/getSleepQuality";
    }

    public String getActiviteUrl()
    {
        return URL + "/api/activation/authorizationCode/activate";
    }

    public String getAPPInfoURL()
    {
        return URL + "/api/app/info";
    }

    public String getUploadSingleLogURL()
    {
        return URL + "/api/sys/log/saveJson";
    }

    public String getUploadBatchLogURL()
    {
        return URL + "/api/sys/log/batchSaveJson";
    }

    public String getUploadLogFileURL()
    {
        return URL + "/api/logfile";
    }

    public String getUnfinishRecordURL()
    {
        return URL + "/api/ecg/record/unfinished";
    }

    public String getUserAuthCodeListUrl()
    {
        return URL + "/api/activation/authorizationCode/getUserAuthCodeList";
    }

    public String getAuthList(String mac)
    {
        return URL + "/api/authcode/" + mac;
    }

    /**
     * The int code is written in decimal as the last path segment.
     */
    public String getShareCodeUrl(int code)
    {
        return URL + "/api/ecg/shareReport/getShareCode/" + code;
    }

    public String getSleepBreath(long ecgId)
    {
        return URL + "/api/ecg/" + ecgId + "/osa";
    }

    public String updateUploadTimeUrl(long ecgId)
    {
        return URL + "/api/ecg/" + ecgId + "/uploadTime";
    }

    /**
     * @des 逆地理编码：经纬度 -> 详细地址，响应 {"result":{"formatted_address":...}}
     */
    public String getLocationDetailUrl(double latitude, double longitude)
    {
        // Java writes each double in Double.toString form, so 31.2 and 121.5 give
        // "location=31.2,121.5". Very small or very large magnitudes come out in exponent form,
        // such as 1.0E-4.
        return URL + "/api/location/geocoder?location=" + latitude + "," + longitude;
    }

    /**
     * The account id goes into the query string, not the path, unlike the /api/account/{accountId}
     * builders above.
     */
    public String getRechargeStandVersionUrl(String accountId)
    {
        return URL + "/api/rechargeStand/version?accountId=" + accountId;
    }

}
