package com.obvifen.event;

/**
 * 设备命令事件. command 10 = switch to the offline page.
 */
public class DeviceCommandEvent {
    public int command;

    public DeviceCommandEvent(int command) {
        this.command = command;
    }
}
