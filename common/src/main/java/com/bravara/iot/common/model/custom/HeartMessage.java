/*
 * Heartbeat message with no fields of its own; every new instance carries the HEART protocol byte.
 */
package com.bravara.iot.common.model.custom;

import com.bravara.iot.common.model.enums.MessageType;

/**
 * 心跳消息
 */
public class HeartMessage extends BaseMessage {
    private static final long serialVersionUID = 5233155512392167370L;

    public HeartMessage() {
        protocol(MessageType.HEART.getValue());
    }
}
