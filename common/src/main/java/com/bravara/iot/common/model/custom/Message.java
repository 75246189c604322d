/*
 * Text message with a single content field. New instances carry the MESSAGE protocol byte, and the
 * codec also reads MESSAGE_RESPONSE frames into this class.
 */
package com.bravara.iot.common.model.custom;

import com.bravara.iot.common.model.enums.MessageType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 消息
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(fluent = true)
public class Message extends BaseMessage {
    private static final long serialVersionUID = -1869462125380766452L;
    private String content;

    public Message() {
        protocol(MessageType.MESSAGE.getValue());
    }
}
