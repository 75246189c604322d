/*
 * Wraps a client's channel with its clean-session flag, creation time and will message, so the
 * session can be kept.
 */
package com.bravara.iot.common.model.mqtt;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * MQTT 封装 channel 为 session 会话持久保存
 */
@Data
@Accessors(fluent = true)
public class SessionStore implements Serializable {
    private static final long serialVersionUID = 8867119169147984184L;
    @EqualsAndHashCode.Include
    private transient volatile Channel channel;
    private boolean cleanSession; // 清除会话
    private long timestamp = System.currentTimeMillis();
    private MqttPublishMessage willMessage;
}
