package com.draronex.diagnostic.davm;

/**
 * A message of the native diagnosis engine: type (0x78 a screen frame, 0x79 a user event), code,
 * body and the body's size.
 */
public class NativeMessage implements IMessage {
    private byte type;
    private byte code;
    private byte[] body;
    private short size;

    public static NativeMessage newInstance() {
        return new NativeMessage();
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getCode() {
        return code;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public short getSize() {
        return size;
    }

    public void setSize(short size) {
        this.size = size;
    }
}
