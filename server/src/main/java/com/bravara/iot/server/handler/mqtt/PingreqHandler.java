/*
 * Answers each PINGREQ with a PINGRESP on the same channel; nothing is read from the request.
 */
package com.bravara.iot.server.handler.mqtt;

import com.bravara.iot.common.handler.BaseMessageHandler;
import com.bravara.iot.common.service.mqtt.MessageResponse;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageType;

/**
 * 心跳请求
 */
public class PingreqHandler extends BaseMessageHandler {
    public PingreqHandler() {
        super(MqttMessageType.PINGREQ);
    }

    @Override
    public void handle(Channel channel, Object object) {
        MessageResponse.pingresp(channel);
    }
}
