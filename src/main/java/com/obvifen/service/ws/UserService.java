/*
 * Gathers the requests about the account: profile, avatar, authorisation codes, family links,
 * reports, location, sleep quality and lookup lists. Calls about the logged-in user read its
 * account id from PrefStore at the moment they run, through accountId(), while calls about someone
 * else take the id as a parameter. Every profile edit ends in the two postUserFields overloads. A
 * one-field edit builds a small map, the map overload turns it into JSON, and the string overload
 * posts it to the update URL, so all profile writes share one endpoint and one code path. Each
 * method only builds the request; the reply is read by the callback.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.model.AddUserModel;
import com.obvifen.model.LocationModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.utils.Json;
import com.obvifen.utils.PrefStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserService extends BasicService
{
    /**
     * Serves both as the client's context and as the source of the stored account id.
     */
    Context mContext;

    public UserService(Context context)
    {
        mContext = context;
    }

    /**
     * Read again on every call rather than cached, so a login or an account switch between two
     * calls changes which account the next request targets.
     */
    private String accountId()
    {
        return PrefStore.getAccountId(mContext);
    }

    /**
     * 当前登录用户的信息（UserModel）
     */
    public void getUserByAccountId(HttpCallback<AsynClient.HttpResponse> callback)
    {
        // Takes no id: it always fetches whichever account is stored at call time.
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getUserUrl(accountId()), callback);
    }

    /**
     * 修改用户信息：只提交 model 中非 null 的字段
     */
    public void updateUserInfo(UserModel model, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // Sends the whole serialised model through the string overload, skipping the map step;
        // which fields go out depends on how Json renders the model.
        postUserFields(Json.toJson(model).toString(), callback);
    }

    public void updateUserName(String fullName, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // Each one-field update sends a JSON object with just that key, here fullName, so the
        // other profile fields are not part of the request.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("fullName", fullName);
        postUserFields(fields, callback);
    }

    /**
     * @param gender 1 男，2 女
     */
    public void updateGender(int gender, HttpCallback<AsynClient.HttpResponse> callback)
    {
        Map<String, Object> fields = new LinkedHashMap<>();
        // The int is boxed into the Object-valued map; the gender code is passed on unchecked.
        fields.put("gender", gender);
        postUserFields(fields, callback);
    }

    public void updateHeight(int height, HttpCallback<AsynClient.HttpResponse> callback)
    {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("height", height);
        postUserFields(fields, callback);
    }

    public void updateWeight(int weight, HttpCallback<AsynClient.HttpResponse> callback)
    {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("weight", weight);
        postUserFields(fields, callback);
    }

    /**
     * @param sportKey 运动习惯的字典 key
     */
    public void updateLife(boolean smoke, boolean drink, String sportKey, HttpCallback<AsynClient.HttpResponse> callback)
    {
        Map<String, Object> fields = new LinkedHashMap<>();
        // The three habits go in one request, so they are always written together and a caller
        // changing one must also pass the current values of the others.
        fields.put("smoke", smoke);
        fields.put("drink", drink);
        fields.put("sport", sportKey);
        postUserFields(fields, callback);
    }

    public void updatePace(boolean isPaceMaker, HttpCallback<AsynClient.HttpResponse> callback)
    {
        Map<String, Object> fields = new LinkedHashMap<>();
        // Sent under the key isPaceMaker, which is also the parameter's name.
        fields.put("isPaceMaker", isPaceMaker);
        postUserFields(fields, callback);
    }

    public void updateAddress(String province, String city, String address, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // Province, city and street go in one request, so they are updated together.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("province", province);
        fields.put("city", city);
        fields.put("address", address);
        postUserFields(fields, callback);
    }

    public void updateBirth(String dateOfBirth, HttpCallback<AsynClient.HttpResponse> callback)
    {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("dateOfBirth", dateOfBirth);
        postUserFields(fields, callback);
    }

    /**
     * @param allergyKeys 过敏史字典 key 串
     */
    public void updateAllergy(String allergyKeys, HttpCallback<AsynClient.HttpResponse> callback)
    {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("allergy", allergyKeys);
        postUserFields(fields, callback);
    }

    public void updateEmergencyContacts(String name, String phone, HttpCallback<AsynClient.HttpResponse> callback)
    {
        Map<String, Object> fields = new LinkedHashMap<>();
        // The contact's name goes under emergencyContacts and the number under
        // emergencyContactsPhone, both in one request.
        fields.put("emergencyContacts", name);
        fields.put("emergencyContactsPhone", phone);
        postUserFields(fields, callback);
    }

    private void postUserFields(Map<String, Object> fields, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // Serialises the map and passes the JSON to the string overload, so there is one place
        // that posts profile writes.
        postUserFields(Json.toJson(fields).toString(), callback);
    }

    private void postUserFields(String json, HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .PostJson(updateUserInfoUrl(accountId()), json, callback);
    }

    /**
     * 上传头像 PNG，成功返回图片路径（纯文本，相对 URL）
     */
    public void uploadImage(byte[] png, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // The PNG bytes are the whole request body, labelled image/png; the path in the reply must
        // be kept by the caller.
        AsynHttpClient
                .defaultInstance(mContext)
                .PostBytes(URL_UPLOAD_IMAGE, png, "image/png", callback);
    }

    /**
     * 激活授权码，返回 {success, expirationTime, token, message}
     */
    public void postActiviteInfo(String code, HttpCallback<AsynClient.HttpResponse> callback)
    {
        Map<String, String> params = new LinkedHashMap<>();
        // The authorisation code is the only form field.
        params.put("code", code);

        AsynHttpClient
                .defaultInstance(mContext)
                .PostForm(getActiviteUrl(), params, callback);
    }

    public void getAPPInfo(HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getAPPInfoURL(), callback);
    }

    public void getAllergyList(HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(URL_ALLERGY, callback);
    }

    /**
     * 授权码下激活的用户列表
     */
    public void getAuthList(String authCode, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // The authorisation code becomes part of the URL through getAuthList, not a form field.
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getAuthList(authCode), callback);
    }

    public void getUserAuthCodeList(HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getUserAuthCodeListUrl(), callback);
    }

    public void getHispitalList(HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(URL_HOSPITAL, callback);
    }

    public void getDoctorList(String orgId, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // The organisation id picks whose doctors are listed and becomes part of the URL.
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(doctorUrl(orgId), callback);
    }

    /**
     * 家人的全部报告
     */
    public void getFamillyReportList(String accountId, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // Reports of the account passed in, which need not be the logged-in one; the URL comes
        // from getEcgDatasUrl.
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getEcgDatasUrl(accountId), callback);
    }

    /**
     * 按日期分页查询报告
     */
    public void getReportList(String accountId, String date, int offset, int limit, HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getReportsURL(date, accountId, offset, limit), callback);
    }

    public void getUserLocation(String accountId, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // Location of the given account, which may be a family member rather than the logged-in
        // user.
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getLocationUrl(accountId), callback);
    }

    /**
     * @param callback 可为 null（不关心结果）
     */
    public void uploadLocation(LocationModel model, HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .PostJson(uploadLocationUrl(), Json.toJson(model).toString(), callback);
    }

    /**
     * 逆地理编码，返回 {"result":{"formatted_address":...}}
     */
    public void getLocationDetail(double latitude, double longitude, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // Only the coordinates go into the URL; the address is read from the reply by the
        // callback.
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getLocationDetailUrl(latitude, longitude), callback);
    }

    /**
     * 已绑定的家人列表（UserModel 数组）
     */
    public void getFamillyList(HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getFamillyListUrl(), callback);
    }

    /**
     * 收到的添加家人申请（AddUserModel 数组）
     */
    public void getRequestRecords(HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getRequestRecordUrl(), callback);
    }

    public void getUserByPhone(String phone, HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getUserByPhoneUrl(phone), callback);
    }

    public void addFamilly(AddUserModel model, HttpCallback<AsynClient.HttpResponse> callback)
    {
        // The whole AddUserModel is sent as JSON in one request.
        AsynHttpClient
                .defaultInstance(mContext)
                .PostJson(getAddFamillyUrl(), Json.toJson(model).toString(), callback);
    }

    public void agreeAddRequest(String accountId, HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .PostForm(agreeAddUrl(accountId), Collections.<String, String>emptyMap(), callback);
    }

    public void updateReadFlag(String recordId, HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .PostForm(updateReadFlag(recordId), Collections.<String, String>emptyMap(), callback);
    }

    public void getSleepQulityList(HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getSleepQulityListUrl(), callback);
    }

    /**
     * @param tag 睡眠质量字典 key
     */
    public void putSleepQuality(String tag, HttpCallback<AsynClient.HttpResponse> callback)
    {
        Map<String, String> params = new LinkedHashMap<>();
        // Sent as a form field named tag.
        params.put("tag", tag);

        AsynHttpClient
                .defaultInstance(mContext)
                .PostForm(URL_PUT_SLEEP_QUALITY, params, callback);
    }

    /**
     * 是否已填写睡眠质量：空响应体表示没有
     */
    public void getUserSleepQuality(HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(getSleepQuality(), callback);
    }

    public void getTutoriialsList(HttpCallback<AsynClient.HttpResponse> callback)
    {
        AsynHttpClient
                .defaultInstance(mContext)
                .Get(URL_TUTORIALS, callback);
    }
}
