/*
 * Payload-free command for the measurement-state query, cmd 1 sub 11.
 */
package com.obvifen.sdk.ble.command.ecg;

import com.obvifen.sdk.ble.command.DeviceCommand;

/** 查询是否正在测量；应答 [1 测量中 | 其他 空闲] */
public class EcgTestStateRequest extends DeviceCommand {
    public EcgTestStateRequest() {
        super(1, 11, null);
    }
}
