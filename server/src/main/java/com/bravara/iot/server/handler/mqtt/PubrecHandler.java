/*
 * Answers a subscriber's PUBREC, the first acknowledgement of a QoS 2 delivery, with a PUBREL
 * carrying the same packet id. Nothing stored is removed here; PubcompHandler does that when the
 * PUBCOMP arrives.
 */
package com.bravara.iot.server.handler.mqtt;

import com.bravara.iot.common.handler.BaseMessageHandler;
import com.bravara.iot.common.service.mqtt.MessageResponse;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;

/**
 * QOS=2 发布收到
 * 订阅者收到消息，回复发布释放
 */
public class PubrecHandler extends BaseMessageHandler {
    public PubrecHandler() {
        super(MqttMessageType.PUBREC);
    }

    @Override
    public void handle(Channel channel, Object object) {
        MqttMessageIdVariableHeader variableHeader = (MqttMessageIdVariableHeader) ((MqttMessage) object).variableHeader();
        MessageResponse.pubrel(channel, variableHeader.messageId());
    }
}
