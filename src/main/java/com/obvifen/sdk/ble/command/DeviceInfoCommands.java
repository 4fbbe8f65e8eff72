/*
 * Ready-made, payload-free command classes. The info queries use cmd 3 with subs 1 to 4; power-off
 * uses cmd 2, sub 7.
 */
package com.obvifen.sdk.ble.command;

/**
 * 设备信息指令（cmd 3）和关机指令。应答：序列号、型号、固件版本为 ASCII，电量为 [百分比]。
 */
public class DeviceInfoCommands {

    public static class SerialNumberCommand extends DeviceCommand {
        public SerialNumberCommand() {
            super(3, 1, null);
        }
    }

    public static class ModelCommand extends DeviceCommand {
        public ModelCommand() {
            super(3, 2, null);
        }
    }

    public static class FirmwareCommand extends DeviceCommand {
        public FirmwareCommand() {
            super(3, 3, null);
        }
    }

    public static class BatteryCommand extends DeviceCommand {
        public BatteryCommand() {
            super(3, 4, null);
        }
    }

    /**
     * Power-off sits under system cmd 2, unlike the cmd 3 info queries.
     */
    public static class PowerOffCommand extends DeviceCommand {
        public PowerOffCommand() {
            super(2, 7, null);
        }
    }
}
