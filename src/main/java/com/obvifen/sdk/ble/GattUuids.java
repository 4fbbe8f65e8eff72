/*
 * Holds the device's GATT service and characteristic UUIDs, plus a table that maps their lowercase
 * string form to readable names for lookup.
 */
package com.obvifen.sdk.ble;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 心贴的 GATT 布局：数据服务（命令特征写入，通知特征 props 恰为 0x10）和 TI OAD 服务。
 * BleManager.findCharacteristics 只看 lookup 认得的服务。
 */
public class GattUuids {
    public static final String DATA_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final UUID COMMAND_CHARACTERISTIC = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * TI OAD service and its characteristics. COMMAND_CHARACTERISTIC and NOTIFY_UUID are UUID
     * objects, while these and the others are strings.
     */
    public static final String OAD_SERVICE = "f000ffc0-0451-4000-b000-000000000000";
    public static final String OAD_IDENTIFY = "f000ffc1-0451-4000-b000-000000000000";
    public static final String OAD_BLOCK = "f000ffc2-0451-4000-b000-000000000000";
    public static final String OAD_CONTROL = "f000ffc5-0451-4000-b000-000000000000";
    /** 旧固件的 OAD 状态特征 */
    public static final String OAD_CONTROL_ALT = "f000ffc4-0451-4000-b000-000000000000";

    /**
     * The standard Client Characteristic Configuration descriptor UUID, 0x2902.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Keys are lowercase strings. UUID.toString already yields lowercase, so the UUID-typed
     * entries match the form that lookup builds.
     */
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put(DATA_SERVICE, "FitPatch Data Service");
        NAMES.put(COMMAND_CHARACTERISTIC.toString(), "FitPatch Command");
        NAMES.put(NOTIFY_UUID.toString(), "FitPatch Notify");
        NAMES.put(OAD_SERVICE, "OAD Service");
        NAMES.put(OAD_IDENTIFY, "OAD Image Identify");
        NAMES.put(OAD_BLOCK, "OAD Image Block");
        NAMES.put(OAD_CONTROL, "OAD Control");
        NAMES.put(OAD_CONTROL_ALT, "OAD Image Status");
    }

    /**
     * @return uuid 对应的名称，未知时返回 def
     */
    public static String lookup(String uuid, String def) {
        // Lowercasing the input lets an uppercase UUID string match. A null uuid skips the map and
        // yields def.
        String name = uuid == null ? null : NAMES.get(uuid.toLowerCase());
        return name == null ? def : name;
    }
}
