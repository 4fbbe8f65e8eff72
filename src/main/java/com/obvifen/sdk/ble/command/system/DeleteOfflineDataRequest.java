/*
 * Payload-free command, cmd 2 sub 6, that clears offline data on the device.
 */
package com.obvifen.sdk.ble.command.system;

import com.obvifen.sdk.ble.command.DeviceCommand;

/** 清除心贴中的离线数据 */
public class DeleteOfflineDataRequest extends DeviceCommand {
    public DeleteOfflineDataRequest() {
        super(2, 6, null);
    }
}
