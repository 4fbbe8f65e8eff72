/*
 * Command cmd 2 sub 3, carrying the caller's six time bytes unchanged as its payload.
 */
package com.obvifen.sdk.ble.command.system;

import com.obvifen.sdk.ble.command.DeviceCommand;

/** 离线记录对时 [yy%100][月][日][时][分][秒]；应答原样回显 6 字节 */
public class SetOfflineTimeLockRequest extends DeviceCommand {
    public SetOfflineTimeLockRequest(byte[] time) {
        super(2, 3, time);
    }
}
