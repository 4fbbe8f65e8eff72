/*
 * Base for device commands. It holds the cmd and sub bytes, a write target and a payload, and
 * encode builds the bytes to write.
 */
package com.obvifen.sdk.ble.command;

/**
 * 心贴指令的基类。写到命令特征的帧为 [cmd][sub][data…]，心贴以同样的 (cmd, sub) 在通知特征上应答。
 * OAD 指令没有帧头，data 原样写到 OAD Identify 或 Block 特征。
 */
public class DeviceCommand {
    public static final int TARGET_COMMAND = 0;
    public static final int TARGET_OAD_IDENTIFY = 1;
    public static final int TARGET_OAD_BLOCK = 2;

    public final int cmd;
    public final int sub;
    public final int target;
    private final byte[] data;

    protected DeviceCommand(int cmd, int sub, byte[] data) {
        this.cmd = cmd;
        this.sub = sub;
        this.target = TARGET_COMMAND;
        // A null payload becomes empty, so encode always emits at least the two header bytes.
        this.data = data == null ? new byte[0] : data;
    }

    /** OAD 指令：原始数据，无帧头 */
    protected DeviceCommand(int target, byte[] data) {
        this.cmd = -1;
        this.sub = -1;
        this.target = target;
        this.data = data;
    }

    public byte[] encode() {
        if (target != TARGET_COMMAND) {
            return data;
        }
        // For example, cmd 3 and sub 4 with empty data give the two bytes 03 04. Any payload
        // follows from index 2.
        byte[] frame = new byte[data.length + 2];
        frame[0] = (byte) cmd;
        frame[1] = (byte) sub;
        System.arraycopy(data, 0, frame, 2, data.length);
        return frame;
    }
}
