package com.obvifen.sdk.ble.command.system;

import com.obvifen.sdk.ble.command.DeviceCommand;

/** 设置工作模式 [0 实时 | 1 快速 | 2 离线]；应答回显 [mode] */
public class WorkModeCommand extends DeviceCommand {
    public WorkModeCommand(byte[] mode) {
        super(2, 1, mode);
    }
}
