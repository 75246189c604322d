/*
 * On PUBACK from a subscriber, removes the message MessageCache holds for that client under the
 * acknowledged packet id. The client id is taken from the attribute ConnectHandler sets. The
 * protected constructor lets PubcompHandler reuse this removal for PUBCOMP.
 */
package com.bravara.iot.server.handler.mqtt;

import com.bravara.iot.common.Constants;
import com.bravara.iot.common.handler.BaseMessageHandler;
import com.bravara.iot.server.cache.MessageCache;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;

/**
 * QOS=1 发布确认
 * 订阅者确认收到，删除为其存储的消息
 */
public class PubackHandler extends BaseMessageHandler {
    public PubackHandler() {
        this(MqttMessageType.PUBACK);
    }

    protected PubackHandler(MqttMessageType type) {
        super(type);
    }

    @Override
    public void handle(Channel channel, Object object) {
        MqttMessageIdVariableHeader variableHeader = (MqttMessageIdVariableHeader) ((MqttMessage) object).variableHeader();
        MessageCache.getInstance(igniteMessage).remove(channel.attr(Constants.KEY_CLIENT_ID).get(), variableHeader.messageId());
    }
}
