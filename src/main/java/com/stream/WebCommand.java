/*
 * Defines the binary commands the client queues and the packs it receives. Both share a three-byte
 * header: an ack flag byte, 0xFF or 0x00, then a pack index, then a command type, followed by the
 * body. Each concrete command supplies its type and a buildCommand parser that runs when the
 * constructor gets raw bytes; commands built from fields pass null and set their fields directly.
 * toBytes writes the header through writeHeader, which stamps the next index from a shared
 * counter, then the body. WebDataPack reads the same header back, so MessageClient can match an
 * ack's index to the command it sent.
 */
package com.stream;

import utils.BytesReader;
import utils.BytesWriter;

public abstract class WebCommand {
    public static final byte CMD_TYPE_BYTES_PACK = -12;
    public static final byte CMD_TYPE_STREAM_PACK = -13;
    public static final byte CMD_TYPE_STREAM_PACK_PATCH = -10;


    /**
     * As a signed byte 0xFF is -1. It marks a pack that asks for an ack or that is one, and 0x00
     * marks a pack that does neither.
     */
    public static final byte SYS_CMD_TYPE_REPLY_YES = (byte) 0xFF;
    public static final byte SYS_CMD_TYPE_REPLY_NO = (byte) 0x00;

    public static final byte CMD_TYPE_ANSWER = -11;


    public static final byte CMD_TYPE_UnSUBSCRIBE = -14;

    public static final byte CMD_TYPE_SUBSCRIBE = -15;

    //递增的指令序号，服务器返回时，序号需保持一致
    private static byte nextPackIndex = 0;
    /**
     * Set from the shared counter only when writeHeader runs, so it stays 0 until toBytes is
     * called and changes on every later call. The counter is a byte and wraps: after 127 the next
     * index is -128, so only 256 distinct indices exist.
     */
    byte packIndex = 0;

    /**
     * Decoded form of a received frame; any first byte other than 0xFF reads as not an ack.
     */
    public static class WebDataPack {
        private boolean ack;
        private byte packIndex = 0;
        private byte cmdType;
        private byte[] data;

        public WebDataPack(boolean ack, byte packIndex, byte cmdType, byte[] data) {
            this.ack = ack;
            this.packIndex = packIndex;
            this.cmdType = cmdType;
            this.data = data;
        }

        /**
         * Reads indexes 0, 1 and 2 without checking, so it needs at least three bytes, and exactly
         * three gives empty data. Example: bytes FF 05 F4 41 give an ack with index 5, type -12
         * and one data byte.
         */
        public WebDataPack(byte[] bs) {
            ack = bs[0] == SYS_CMD_TYPE_REPLY_YES;
            packIndex = bs[1];
            cmdType = bs[2];

            data = new byte[bs.length - 3];
            System.arraycopy(bs, 3, this.data, 0, data.length);
        }

        public byte getCmdType() {
            return cmdType;
        }

        public void setCmdType(byte cmdType) {
            this.cmdType = cmdType;
        }

        public byte[] getData() {
            return data;
        }

        public byte getPackIndex() {
            return packIndex;
        }

        /**
         * Writes the same layout the byte constructor reads, so a pack round-trips and keeps its
         * own index instead of taking a new one.
         */
        public byte[] toBytes() {
            BytesWriter writer = new BytesWriter();
            writer.writeByte(ack ? SYS_CMD_TYPE_REPLY_YES : SYS_CMD_TYPE_REPLY_NO);
            writer.writeByte(packIndex);
            writer.writeByte(cmdType);
            writer.writeBytes(data);
            return writer.toBytes();
        }

        public boolean isAck() {
            return ack;
        }
    }

    /**
     * 命令执行的回调
     */
    public interface Callback<T> {
        /**
         * MessageClient calls only onSuccess, with the matching ack pack, and onFailure, for a
         * disconnect, a timeout or a socket failure.
         */
        void onSuccess(T pack);

        void onFailure(Throwable e);

        void onSuccessString(String message);

        void onClose(int code, String reason);
    }

    /**
     * 用于收到服务器端回复消息后的回调
     */
    Callback<WebDataPack> cb;
    /**
     * Body bytes written after the header; subclasses fill it from buildCommand or from their
     * field constructors.
     */
    protected byte[] data;
    /**
     * The base constructor leaves this false. Each subclass constructor that takes needAck sets it
     * after super returns, and parsed commands keep false.
     */
    boolean needAck = false;

    /**
     * buildCommand runs from here, before the subclass's field initializers and constructor body,
     * so a subclass field with an initializer would overwrite what the parser set. Passing null
     * skips parsing entirely.
     */
    public WebCommand(byte[] data) {
        if (data != null) {
            BytesReader reader = new BytesReader(data);
            buildCommand(reader);
        }
    }

    public boolean isNeedAck() {
        return needAck;
    }

    //从字节数据中解析指令内容
    protected abstract void buildCommand(BytesReader reader);

    public abstract byte getCmdType();

    //如果有需要在在服务端执行的指令，实现这个方法
    public abstract WebDataPack executeOnServer(String token, WebCommand command);

    public byte[] getData() {
        return data;
    }

    byte getPackIndex() {
        return packIndex;
    }

    void writeHeader(BytesWriter writer) {
        // Each call post-increments the shared counter: with the counter at 7, this command gets
        // index 7 and the next caller gets 8.
        packIndex = nextPackIndex++;
        if (isNeedAck()) {
            writer.writeByte(SYS_CMD_TYPE_REPLY_YES);
        } else {
            writer.writeByte(SYS_CMD_TYPE_REPLY_NO);
        }
        writer.writeByte(getPackIndex());
        writer.writeByte(getCmdType());
    }

    /**
     * 包含指令头和数据的完整字节
     */
    public byte[] toBytes() {
        // The base layout is the header followed by data; subclasses override this to put their
        // own fields between the two.
        BytesWriter writer = new BytesWriter();
        writeHeader(writer);
        writer.writeBytes(data);
        return writer.toBytes();
    }

    /**
     * 一般数据块的指令
     */
    public static class BytesCommand extends WebCommand {
        private static byte cmdType = CMD_TYPE_BYTES_PACK;

        public BytesCommand(byte[] data, boolean needAck) {
            super(data);
            this.needAck = needAck;
        }

        @Override
        public byte getCmdType() {
            return cmdType;
        }


        @Override
        protected void buildCommand(BytesReader reader) {
            // Takes everything from the reader's current position to its end as the body.
            data = reader.readBytes(reader.getIndex(), reader.getBytesLenght() - reader.getIndex());
        }

        @Override
        public byte[] toBytes() {
            BytesWriter writer = new BytesWriter();
            writeHeader(writer);
            writer.writeBytes(getData());
            return writer.toBytes();
        }

        @Override
        public WebDataPack executeOnServer(String token, WebCommand command) {
            return null;
        }
    }

    /**
     * stream数据块的指令
     */
    public static class StreamCommand extends WebCommand {
        private static byte cmdType = CMD_TYPE_STREAM_PACK;
        private long recordId;
        private int timeIndex;

        public long getRecordId() {
            return recordId;
        }

        public int getTimeIndex() {
            return timeIndex;
        }

        public StreamCommand(long recordId, int timeIndex, byte[] data, boolean needAck) {
            super(null);
            this.timeIndex = timeIndex;
            this.recordId = recordId;
            this.data = data;
            this.needAck = needAck;
        }

        /**
         * Parses a body that has no three-byte header, such as WebDataPack.getData(): record id
         * first, then time index, then the rest as data. needAck stays false.
         */
        public StreamCommand(byte[] data) {
            super(data);
        }

        @Override
        public byte getCmdType() {
            return cmdType;
        }

        @Override
        protected void buildCommand(BytesReader reader) {
            recordId = reader.readLong();
            timeIndex = reader.readInt();
            data = reader.readBytes(reader.getIndex(), reader.getBytesLenght() - reader.getIndex());
        }

        @Override
        public byte[] toBytes() {
            // The body order matches buildCommand: record id, time index, then data. This lets the
            // data of a received pack parse back into an equal command.
            BytesWriter writer = new BytesWriter();
            writeHeader(writer);
            writer.writeLong(recordId);
            writer.writeInt(getTimeIndex());
            writer.writeBytes(getData());
            return writer.toBytes();
        }

        @Override
        public boolean equals(Object obj) {
            // Two stream commands are equal when their record id and time index match; data and
            // needAck are ignored, and any other type is unequal.
            if (obj instanceof StreamCommand) {
                StreamCommand sc = (StreamCommand) obj;
                return this.recordId == sc.recordId && this.timeIndex == sc.getTimeIndex();
            } else {
                return false;
            }
        }

        @Override
        public WebDataPack executeOnServer(String token, WebCommand command) {
            return null;
        }
    }

    /**
     * stream数据块的补丁指令
     */
    public static class StreamPatchCommand extends WebCommand {
        /**
         * Same body layout and parsing as StreamCommand; only the command type differs.
         */
        private static byte cmdType = CMD_TYPE_STREAM_PACK_PATCH;
        private long recordId;
        private int timeIndex;

        public long getRecordId() {
            return recordId;
        }

        public int getTimeIndex() {
            return timeIndex;
        }

        public StreamPatchCommand(long recordId, int timeIndex, byte[] data, boolean needAck) {
            super(null);
            this.timeIndex = timeIndex;
            this.recordId = recordId;
            this.data = data;
            this.needAck = needAck;
        }

        public StreamPatchCommand(byte[] data) {
            super(data);
        }

        @Override
        public byte getCmdType() {
            return cmdType;
        }

        @Override
        protected void buildCommand(BytesReader reader) {
            recordId = reader.readLong();
            timeIndex = reader.readInt();
            data = reader.readBytes(reader.getIndex(), reader.getBytesLenght() - reader.getIndex());
        }

        @Override
        public byte[] toBytes() {
            BytesWriter writer = new BytesWriter();
            writeHeader(writer);
            writer.writeLong(recordId);
            writer.writeInt(getTimeIndex());
            writer.writeBytes(getData());
            return writer.toBytes();
        }

        @Override
        public boolean equals(Object obj) {
            // Matches on record id and time index like StreamCommand, but other types fall back to
            // identity, so a patch and a StreamCommand are never equal either way round.
            if (obj instanceof StreamPatchCommand) {
                StreamPatchCommand sc = (StreamPatchCommand) obj;
                return this.recordId == sc.getRecordId() && this.timeIndex == sc.getTimeIndex();
            } else {
                return super.equals(obj);
            }
        }

        @Override
        public WebDataPack executeOnServer(String token, WebCommand command) {
            return null;
        }
    }

    public static class Subscribe extends WebCommand {

        public Subscribe(String topic, boolean needAck) {
            // String.getBytes() uses the platform's default charset.
            super(topic.getBytes());
            this.needAck = needAck;
        }

        @Override
        protected void buildCommand(BytesReader reader) {

        }

        @Override
        public byte getCmdType() {
            return CMD_TYPE_SUBSCRIBE;
        }

        @Override
        public WebDataPack executeOnServer(String token, WebCommand command) {
            return null;
        }
    }

    public static class UnSubscribe extends WebCommand {

        /**
         * Built the same way as Subscribe; only the command type it reports differs.
         */
        public UnSubscribe(String topic, boolean needAck) {
            super(topic.getBytes());
            this.needAck = needAck;
        }

        @Override
        protected void buildCommand(BytesReader reader) {

        }

        @Override
        public byte getCmdType() {
            return CMD_TYPE_UnSUBSCRIBE;
        }

        @Override
        public WebDataPack executeOnServer(String token, WebCommand command) {
            return null;
        }
    }
}
