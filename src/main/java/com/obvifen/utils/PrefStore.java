/*
 * Keeps the app's small persistent settings and session values in Android SharedPreferences, each
 * exposed as a static setter and getter pair that opens a named private preferences file through
 * BaseApplication.getInstance(). Several pairs share one file, such as "sp_login" for login, token
 * and prompt flags, "version" for update details and "MeasureState" for measuring state, so a key
 * only has to be unique within its file. Every setter uses commit(), which writes synchronously
 * before returning, and every getter returns a fixed default when the key was never written. A key
 * must be read with the same type it was stored with, because SharedPreferences throws
 * ClassCastException on a mismatch.
 */
package com.obvifen.utils;

import android.content.Context;

import com.obvifen.ui.component.BaseApplication;

/**
 * Encapsulate the business details to achieve persistence parameters to save
 */
public class PrefStore {

    /**
     * The number is the only value kept in the "UserInfo" file; commit() reports whether the write
     * succeeded, but this setter returns nothing.
     */
    public static void setNumber(String number) {
        BaseApplication.getInstance().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("Number", number).commit();
    }

    /**
     * Returns "" until setNumber has stored a value, so callers test for an empty string rather
     * than null.
     */
    public static String getNumber() {
        return BaseApplication.getInstance().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("Number", "");
    }

    /**
     * Set login
     *
     * @param hasLogin Whether to log in
     */
    public static void setHasLogin(boolean hasLogin, Context context) {
        // hasLogin lives in "sp_login" next to the token, its deadline, the first-register flag
        // and the prompt flag, so all of these share one file.
        BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit().putBoolean("hasLogin", hasLogin).commit();
    }

    /**
     * Log in
     *
     * @return Whether to log in
     */
    public static boolean getHasLogin(Context context) {
        // Defaults to false, so a fresh install reads as logged out.
        return BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).getBoolean("hasLogin", false);
    }

    public static void setFirstRegister(boolean isFirstRegister, Context context) {
        // The key is spelled "is_frist_register" here and in isFirstRegister, and the two must
        // match or reads fall back to the default.
        BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit().putBoolean("is_frist_register", isFirstRegister).commit();
    }

    public static boolean isFirstRegister(Context context) {
        // Returns false when setFirstRegister has never run.
        return BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).getBoolean("is_frist_register", false);
    }

    public static void setToken(Context context, String token) {
        // setTokenDeadline writes the token's companion deadline to the same "sp_login" file, but
        // as a separate commit.
        BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    public static String getToken(Context context) {
        // Returns "" rather than null when no token was saved.
        return BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).getString("token", "");
    }

    public static void setUserId(Context context, String userId) {
        // "add_user" also holds AgentCode, so the user id and the agent code share a file but not
        // a key.
        BaseApplication.getInstance().getSharedPreferences("add_user", Context.MODE_PRIVATE).edit().putString("userId", userId).commit();
    }

    public static String getUserId(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("add_user", Context.MODE_PRIVATE).getString("userId", "");
    }

    public static void setAccountId(Context context, String uid) {
        BaseApplication.getInstance().getSharedPreferences("account_id", Context.MODE_PRIVATE).edit().putString("AccountId", uid).commit();
    }

    /**
     * Returns "" when no account id has been stored in "account_id".
     */
    public static String getAccountId(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("account_id", Context.MODE_PRIVATE).getString("AccountId", "");
    }

    public static void setCode(Context context, String code) {
        BaseApplication.getInstance().getSharedPreferences("code", Context.MODE_PRIVATE).edit().putString("code", code).commit();
    }

    /**
     * Falls back to "100001" rather than an empty string when no code has been stored.
     */
    public static String getCode(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("code", Context.MODE_PRIVATE).getString("code", "100001");
    }

    public static void setLimitUserNum(Context context, int limit) {
        // Stored as an int, so getLimitUserNum must read it with getInt.
        BaseApplication.getInstance().getSharedPreferences("limitUserNum", Context.MODE_PRIVATE).edit().putInt("limitUserNum", limit).commit();
    }

    public static int getLimitUserNum(Context context) {
        // Returns -1 when nothing has been stored.
        return BaseApplication.getInstance().getSharedPreferences("limitUserNum", Context.MODE_PRIVATE).getInt("limitUserNum", -1);
    }

    public static void setAgentCode(Context context, String agent_code) {
        BaseApplication.getInstance().getSharedPreferences("add_user", Context.MODE_PRIVATE).edit().putString("AgentCode", agent_code).commit();
    }

    public static String getAgentCode(Context context) {
        // Defaults to the string "0", not "", when no agent code was saved.
        return BaseApplication.getInstance().getSharedPreferences("add_user", Context.MODE_PRIVATE).getString("AgentCode", "0");
    }

    public static void setFirstLaunch(Context context, boolean isFirst) {
        BaseApplication.getInstance().getSharedPreferences("is_first", Context.MODE_PRIVATE).edit().putBoolean("isFirst", isFirst).commit();
    }

    public static boolean isFirstLaunch(Context context) {
        // Unlike most flags here the default is true, so a new install reports a first launch
        // until setFirstLaunch(context, false) is called.
        return BaseApplication.getInstance().getSharedPreferences("is_first", Context.MODE_PRIVATE).getBoolean("isFirst", true);
    }

    public static void setTokenDeadline(Context context, long tokenTime) {
        // Stored as a long in "sp_login"; getTokenDeadline returns 0 while it is unset.
        BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit().putLong("tokenDeadline", tokenTime).commit();
    }

    public static long getTokenDeadline(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).getLong("tokenDeadline", 0);
    }

    public static void setHighPassCutoff(Context context, float hpfc) {
        // The float shares "fitpatchSetting" with the int "acF0"; each must be read back with its
        // own type.
        BaseApplication.getInstance().getSharedPreferences("fitpatchSetting", Context.MODE_PRIVATE).edit().putFloat("fHPFc", hpfc).commit();
    }

    public static float getHighPassCutoff(Context context) {
        // Returns 0.5f when no cutoff was saved.
        return BaseApplication.getInstance().getSharedPreferences("fitpatchSetting", Context.MODE_PRIVATE).getFloat("fHPFc", 0.5f);
    }

    public static void setAcFrequency(Context context, int ac_f0) {
        BaseApplication.getInstance().getSharedPreferences("fitpatchSetting", Context.MODE_PRIVATE).edit().putInt("acF0", ac_f0).commit();
    }

    public static int getAcFrequency(Context context) {
        // Returns 50 when no value was saved.
        return BaseApplication.getInstance().getSharedPreferences("fitpatchSetting", Context.MODE_PRIVATE).getInt("acF0", 50);
    }

    public static void setEcgSign(Context context, String sign) {
        BaseApplication.getInstance().getSharedPreferences("EcgSign", Context.MODE_PRIVATE).edit().putString("sign", sign).commit();
    }

    public static String getEcgSign(Context context) {
        // Unlike the other string getters this returns null, not "", when no sign was stored, so
        // callers must check for null.
        return BaseApplication.getInstance().getSharedPreferences("EcgSign", Context.MODE_PRIVATE).getString("sign", null);
    }

    /**
     * Set up the update version
     */
    public static void setVersion(Context context, String encryptionVersion) {
        // The "version" file also holds versionDisplay and releaseNote, each written by its own
        // setter, so the three values are committed one at a time rather than together.
        BaseApplication.getInstance().getSharedPreferences("version", Context.MODE_PRIVATE).edit().putString("version", encryptionVersion).commit();
    }

    /**
     * Get the version of the upgrade
     */
    public static String getVersion(Context context) {
        // Returns "" when no version has been stored.
        return BaseApplication.getInstance().getSharedPreferences("version", Context.MODE_PRIVATE).getString("version", "");
    }

    public static void setApkPath(Context context, String apkPath) {
        BaseApplication.getInstance().getSharedPreferences("apk_path", Context.MODE_PRIVATE).edit().putString("apkPath", apkPath).commit();
    }

    public static String getApkPath(Context context) {
        // Returns "" when no APK path was saved in "apk_path".
        return BaseApplication.getInstance().getSharedPreferences("apk_path", Context.MODE_PRIVATE).getString("apkPath", "");
    }

    public static void setDisplayVersion(Context context, String displayVersion) {
        BaseApplication.getInstance().getSharedPreferences("version", Context.MODE_PRIVATE).edit().putString("versionDisplay", displayVersion).commit();
    }

    public static String getDisplayVersion(Context context) {
        // Returns "" when no display version was stored.
        return BaseApplication.getInstance().getSharedPreferences("version", Context.MODE_PRIVATE).getString("versionDisplay", "");

    }

    public static void setReleaseNote(Context context, String releaseNote) {
        BaseApplication.getInstance().getSharedPreferences("version", Context.MODE_PRIVATE).edit().putString("releaseNote", releaseNote).commit();
    }

    public static String getReleaseNote(Context context) {
        // Returns "" when no release note was stored.
        return BaseApplication.getInstance().getSharedPreferences("version", Context.MODE_PRIVATE).getString("releaseNote", "");
    }

    /**
     * Whether the prompt is shown
     */
    public static void setShowPrompt(boolean isShow, Context context) {
        // Stored under "isShow" in the shared "sp_login" file.
        BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit().putBoolean("isShow", isShow).commit();
    }

    public static boolean isShowPrompt(Context context) {
        // Returns true until setShowPrompt stores false.
        return BaseApplication.getInstance().getSharedPreferences("sp_login", Context.MODE_PRIVATE).getBoolean("isShow", true);
    }

    /**
     * Set up the path where the firmware is saved after the download
     */
    public static void setFirmwarePath(Context context, String firmwarePath) {
        // "appPath" holds both the firmware path and the first-homepage flag under separate keys.
        BaseApplication.getInstance().getSharedPreferences("appPath", Context.MODE_PRIVATE).edit().putString("firmwarePath", firmwarePath).commit();
    }

    /**
     * Get the path where the firmware is saved after the download
     */
    public static String getFirmwarePath(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("appPath", Context.MODE_PRIVATE).getString("firmwarePath", "");
    }

    /**
     * Set up the first time you enter the home page
     */
    public static void setFirstInHomepage(Context context, boolean isFirstInHomepage) {
        BaseApplication.getInstance().getSharedPreferences("appPath", Context.MODE_PRIVATE).edit().putBoolean("isFirstInHomepage", isFirstInHomepage).commit();
    }

    /**
     * Get if it is the first time to enter the home page
     */
    public static boolean isFirstInHomepage(Context context) {
        // Unlike isFirstLaunch, a never-set homepage flag reads as false.
        return BaseApplication.getInstance().getSharedPreferences("appPath", Context.MODE_PRIVATE).getBoolean("isFirstInHomepage", false);
    }

    /**
     * Set the real physical address of bluetooth device
     */
    public static void setBleAddress(Context context, String bleAdress) {
        // Both the file and the key are spelled "ble_adress", and getBleAddress must use the same
        // spelling.
        BaseApplication.getInstance().getSharedPreferences("ble_adress", Context.MODE_PRIVATE).edit().putString("ble_adress", bleAdress).commit();
    }

    /**
     * Get the actual physical address of the bluetooth device
     */
    public static String getBleAddress(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("ble_adress", Context.MODE_PRIVATE).getString("ble_adress", "");
    }

    /**
     * Set up the actual physical Bluetooth device name
     */
    public static void setBleName(Context context, String bleName) {
        // The name is kept in "ble_name", a different file from the address, so address and name
        // are committed separately.
        BaseApplication.getInstance().getSharedPreferences("ble_name", Context.MODE_PRIVATE).edit().putString("ble_name", bleName).commit();
    }

    /**
     * Get the actual physical Bluetooth device name
     */
    public static String getBleName(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("ble_name", Context.MODE_PRIVATE).getString("ble_name", "");
    }

    public static void setReportShow(Context context, boolean sign) {
        BaseApplication.getInstance().getSharedPreferences("report", Context.MODE_PRIVATE).edit().putBoolean("report_show", sign).commit();
    }

    /**
     * Whether the report is shown
     */
    public static boolean isReportShow(Context context) {
        // Returns false until setReportShow stores true.
        return BaseApplication.getInstance().getSharedPreferences("report", Context.MODE_PRIVATE).getBoolean("report_show", false);
    }

    /**
     * Official members
     */
    public static void setVip(Context context, boolean v) {
        BaseApplication.getInstance().getSharedPreferences("vip_state", Context.MODE_PRIVATE).edit().putBoolean("VIP", v).commit();
    }

    public static boolean isVip(Context context) {
        // Returns false when no VIP state has been stored.
        return BaseApplication.getInstance().getSharedPreferences("vip_state", Context.MODE_PRIVATE).getBoolean("VIP", false);
    }

    /**
     * Set up user status
     */
    public static void setUserState(Context context, boolean v) {
        // Key "user" in the "user_state" file.
        BaseApplication.getInstance().getSharedPreferences("user_state", Context.MODE_PRIVATE).edit().putBoolean("user", v).commit();
    }

    public static boolean isUserState(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("user_state", Context.MODE_PRIVATE).getBoolean("user", false);
    }

    /**
     * Whether to force upgrade
     */
    public static void setForceUpdate(Context context, boolean v) {
        // Reuses the key name "user", but in the "forceUpdate" file, so it does not collide with
        // the user-state flag.
        BaseApplication.getInstance().getSharedPreferences("forceUpdate", Context.MODE_PRIVATE).edit().putBoolean("user", v).commit();
    }

    public static boolean isForceUpdate(Context context) {
        return BaseApplication.getInstance().getSharedPreferences("forceUpdate", Context.MODE_PRIVATE).getBoolean("user", false);
    }

    /**
     * Pace flag
     */
    public static void setPace(Context context, boolean v) {
        BaseApplication.getInstance().getSharedPreferences("pace", Context.MODE_PRIVATE).edit().putBoolean("pace", v).commit();
    }

    public static boolean isPace(Context context) {
        // Returns false until setPace stores true.
        return BaseApplication.getInstance().getSharedPreferences("pace", Context.MODE_PRIVATE).getBoolean("pace", false);
    }


    /**
     * Whether it is measuring ECG data
     */
    public static boolean isMeasuring() {
        // "MeasureState" holds the boolean "state" and the int "model" under separate keys; this
        // returns false while nothing has been stored.
        return BaseApplication.getInstance().getSharedPreferences("MeasureState", Context.MODE_PRIVATE).getBoolean("state", false);
    }


    public static void setMeasuring(boolean isMeasuring) {
        // Like the other measuring accessors this takes no Context and goes only through
        // BaseApplication.getInstance().
        BaseApplication.getInstance().getSharedPreferences("MeasureState", Context.MODE_PRIVATE).edit().putBoolean("state", isMeasuring).commit();
    }

    public static int getMeasureModel() {
        // Returns 0 when no model was stored.
        return BaseApplication.getInstance().getSharedPreferences("MeasureState", Context.MODE_PRIVATE).getInt("model", 0);
    }

    public static void setMeasureModel(int model) {
        BaseApplication.getInstance().getSharedPreferences("MeasureState", Context.MODE_PRIVATE).edit().putInt("model", model).commit();
    }

    /**
     * Record the timing start time of the patch.
     */
    public static void setSendPackTime(long time) {
        BaseApplication.getInstance().getSharedPreferences("SendPackTime", Context.MODE_PRIVATE).edit().putLong("time", time).commit();
    }

    public static long getSendPackTime() {
        // Returns -1 when no start time has been recorded.
        return BaseApplication.getInstance().getSharedPreferences("SendPackTime", Context.MODE_PRIVATE).getLong("time", -1);
    }

    public static void setFirmwareVersion(String version) {
        BaseApplication.getInstance().getSharedPreferences("FirmwareVersion", Context.MODE_PRIVATE).edit().putString("Version", version).commit();
    }

    public static String getFirmwareVersion() {
        // Returns "" when no firmware version has been stored in "FirmwareVersion".
        return BaseApplication.getInstance().getSharedPreferences("FirmwareVersion", Context.MODE_PRIVATE).getString("Version", "");
    }

    public static void setNotifyTime(String timeString) {
        // Kept as a string; its format is whatever the caller passes and is not checked here.
        BaseApplication.getInstance().getSharedPreferences("NotifyTime", Context.MODE_PRIVATE).edit().putString("Time", timeString).commit();
    }

    public static String getNotifyTime() {
        return BaseApplication.getInstance().getSharedPreferences("NotifyTime", Context.MODE_PRIVATE).getString("Time", "");
    }

    public static void setNotifyUserId(long userId) {
        BaseApplication.getInstance().getSharedPreferences("NotifyUser", Context.MODE_PRIVATE).edit().putLong("UserId", userId).commit();
    }

    public static long getNotifyUserId() {
        // Returns -1 when no notify user id has been stored.
        return BaseApplication.getInstance().getSharedPreferences("NotifyUser", Context.MODE_PRIVATE).getLong("UserId", -1);
    }

    public static void setShopUrl(String url) {
        BaseApplication.getInstance().getSharedPreferences("ShopUrl", Context.MODE_PRIVATE).edit().putString("Url", url).commit();
    }

    public static String getShopUrl() {
        // Returns "" when no shop URL has been stored.
        return BaseApplication.getInstance().getSharedPreferences("ShopUrl", Context.MODE_PRIVATE).getString("Url", "");
    }

    public static void setTutorials(Context context, boolean flag) {
        BaseApplication.getInstance().getSharedPreferences("Tutorials", Context.MODE_PRIVATE).edit().putBoolean("Tutorials", flag).commit();
    }

    public static boolean isTutorials(Context context) {
        // Returns false until setTutorials stores true.
        return BaseApplication.getInstance().getSharedPreferences("Tutorials", Context.MODE_PRIVATE).getBoolean("Tutorials", false);
    }

    public static void setBleNewVersion(Context context, boolean flag) {
        BaseApplication.getInstance().getSharedPreferences("BleNewVersion", Context.MODE_PRIVATE).edit().putBoolean("BleNewVersion", flag).commit();
    }

    public static boolean isBleNewVersion(Context context) {
        // Returns false until setBleNewVersion stores true.
        return BaseApplication.getInstance().getSharedPreferences("BleNewVersion", Context.MODE_PRIVATE).getBoolean("BleNewVersion", false);
    }

}
