/*
 * Payload-free command, cmd 2 sub 5, asking how much offline data is stored.
 */
package com.obvifen.sdk.ble.command.system;

import com.obvifen.sdk.ble.command.DeviceCommand;

/** 离线数据大小；应答 4 字节大端有符号数，大于 0 表示有数据 */
public class OfflineSizeRequest extends DeviceCommand {
    public OfflineSizeRequest() {
        super(2, 5, null);
    }
}
