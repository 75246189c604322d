/*
 * System notice with a single content field and the SYSTEM protocol byte; ChannelCache.push writes
 * one instance to every channel it holds.
 */
package com.bravara.iot.common.model.custom;

import com.bravara.iot.common.model.enums.MessageType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 系统消息
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(fluent = true)
public class SystemMessage extends BaseMessage {
    private static final long serialVersionUID = 4410718930317932611L;
    private String content;

    public SystemMessage() {
        protocol(MessageType.SYSTEM.getValue());
    }
}
