/*
 * Serializable IM message record whose fluent Lombok accessors return the instance, so setter
 * calls chain.
 */
package com.bravara.iot.common.model.mqtt;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * IM消息
 */
@Data
@Accessors(fluent = true)
public class ImSpan implements Serializable {
    private static final long serialVersionUID = 3663005494171602637L;
    private String id; // 消息ID
    private String topic;
    private String from; // 发送方
    private String to; // 接收方
    private String payload;
    private int status = 0;
    /**
     * Set at construction, in epoch milliseconds, unless overwritten.
     */
    private long timestamp = System.currentTimeMillis();
}
