package com.obvifen.sdk.ble.command;

import utils.BytesWriter;

/**
 * 心电指令（cmd 1）。(1,1) 是实时流，(1,3)/(1,6) 是 Holter 数据/事件帧，都由心贴主动上报。
 */
public class EcgCommands {

    /** 请求 Holter 数据，data 为起始点序号 4 字节大端；应答 [status] 或 [status][ecgId 8][总点数 4] */
    public static class HolterRequestCommand extends DeviceCommand {
        public HolterRequestCommand(byte[] startIndex) {
            super(1, 2, startIndex);
        }
    }

    /** 应答 6 字节 [type][div 高][div 低][exp][fs 高][fs 低] */
    public static class EcgParamsCommand extends DeviceCommand {
        public EcgParamsCommand() {
            super(1, 4, null);
        }
    }

    /** 请求 Holter 事件；应答 [status] 或 [status][ecgId 8][总字节数 2] */
    public static class HolterEventCommand extends DeviceCommand {
        public HolterEventCommand() {
            super(1, 5, null);
        }
    }

    public static class EcgFilterReadCommand extends DeviceCommand {
        public EcgFilterReadCommand() {
            super(1, 7, null);
        }
    }

    public static class EcgFilterWriteCommand extends DeviceCommand {
        public EcgFilterWriteCommand(byte[] strength) {
            super(1, 8, strength);
        }
    }

    /** 起搏器标记 [0|1] */
    public static class PaceCommand extends DeviceCommand {
        public PaceCommand(byte[] pace) {
            super(1, 9, pace);
        }
    }

    /** 开始/停止测量 [on][recordId 8 字节大端]；离线记录的 Holter 头里返回同一个 id */
    public static class PowerCommand extends DeviceCommand {
        public PowerCommand(byte[] on, int recordId) {
            super(1, 10, powerData(on, recordId));
        }

        private static byte[] powerData(byte[] on, int recordId) {
            BytesWriter writer = new BytesWriter();
            writer.writeBytes(on);
            writer.writeLong(recordId);
            return writer.toBytes();
        }
    }
}
