/*
 * Command cmd 2 sub 4, sending the given mode bytes as its payload.
 */
package com.obvifen.sdk.ble.command.system;

import com.obvifen.sdk.ble.command.DeviceCommand;

/** 离线时间模式 [0|2]；应答 [mode] */
public class SetOfflineTimeRequest extends DeviceCommand {
    public SetOfflineTimeRequest(byte[] mode) {
        super(2, 4, mode);
    }
}
