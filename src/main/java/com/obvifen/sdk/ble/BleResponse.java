package com.obvifen.sdk.ble;

/**
 * 心贴的一条通知帧 [cmd][sub][data…]，data 为帧中剩余的全部字节（长度精确，不补零）。
 * OAD 通知没有帧头：type 为 0，command 为 0（Identify）或 1（Block），data 为原始值。
 * 不同于充电座的 com.obvifen.frame.BleResponse。
 */
public class BleResponse {
    private final int type;
    private final int command;
    private final byte[] data;

    public BleResponse(int type, int command, byte[] data) {
        this.type = type;
        this.command = command;
        this.data = data;
    }

    /** 帧头第一个字节（cmd），无符号 */
    public int getType() {
        return type;
    }

    /** 帧头第二个字节（sub），无符号 */
    public int getCommand() {
        return command;
    }

    public byte[] getData() {
        return data;
    }
}
