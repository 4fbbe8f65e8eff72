package com.obvifen.sdk.ble.command;

/**
 * OAD 固件升级指令，数据原样写到 OAD 特征。
 */
public class OadCommands {

    /** 8 字节镜像头 [ver LE16][len LE16][uid LE16][addr][imgType]，写到 Identify */
    public static class OadStartCommand extends DeviceCommand {
        public OadStartCommand(byte[] header) {
            super(TARGET_OAD_IDENTIFY, header);
        }
    }

    /** [块号 BE16][块数据]，写到 Block */
    public static class OadBlockCommand extends DeviceCommand {
        public OadBlockCommand(byte[] block) {
            super(TARGET_OAD_BLOCK, block);
        }
    }
}
