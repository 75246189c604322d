/*
 * Handles PUBCOMP with PubackHandler's removal by client id and packet id.
 */
package com.bravara.iot.server.handler.mqtt;

import io.netty.handler.codec.mqtt.MqttMessageType;

/**
 * QOS=2 发布完成
 * 订阅者完成接收，与 PUBACK 一样删除为其存储的消息
 */
public class PubcompHandler extends PubackHandler {
    public PubcompHandler() {
        super(MqttMessageType.PUBCOMP);
    }
}
