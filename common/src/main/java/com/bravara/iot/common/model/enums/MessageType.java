/*
 * Maps each system message kind to the single byte that identifies it; getValue returns that byte.
 */
package com.bravara.iot.common.model.enums;

/**
 * 系统消息类型
 */
@SuppressWarnings("unused")
public enum MessageType {
    LOGIN((byte) 0xa0), // 登陆消息
    LOGIN_RESPONSE((byte) 0xa1), // 登陆回应
    MESSAGE((byte) 0xb0), // 消息
    MESSAGE_RESPONSE((byte) 0xb1), // 消息回应
    SYSTEM((byte) 0xc0), // 系统消息
    HEART((byte) 0xd0); // 心跳

    /**
     * Held as a signed byte, so 0xa0 reads back as -96 when widened to int without masking.
     */
    private byte value;

    MessageType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
