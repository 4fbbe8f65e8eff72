/*
 * Payload-free command, cmd 2 sub 2, that reads the device's current work mode.
 */
package com.obvifen.sdk.ble.command.system;

import com.obvifen.sdk.ble.command.DeviceCommand;

/** 读取工作模式；应答 [mode]，2 为离线记录中 */
public class ReadWorkModeRequest extends DeviceCommand {
    public ReadWorkModeRequest() {
        super(2, 2, null);
    }
}
