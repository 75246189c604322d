package com.bravara.iot.server.handler.mqtt;

import com.bravara.iot.common.Constants;
import com.bravara.iot.common.service.mqtt.MessageResponse;
import com.bravara.iot.server.cache.MessageCache;
import com.bravara.iot.common.handler.BaseMessageHandler;
import com.bravara.iot.server.service.PushService;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;

/**
 * QOS=2消息处理
 * 空消息
 */
public class PubrelHandler extends BaseMessageHandler {
    private final PushService pushService;

    public PubrelHandler(PushService pushService) {
        super(MqttMessageType.PUBREL);
        this.pushService = pushService;
    }

    @Override
    public void handle(Channel channel, Object object) {
        MqttMessage msg = (MqttMessage) object;
        MqttMessageIdVariableHeader variableHeader = (MqttMessageIdVariableHeader) msg.variableHeader();

        // 推送消息：PUBREL 只带消息标识，推送该客户端以此标识存储的消息
        String clientId = channel.attr(Constants.KEY_CLIENT_ID).get();
        MessageCache.getInstance(igniteMessage).findByMessageId(variableHeader.messageId()).stream()
                .flatMap(stored -> stored.values().stream())
                .filter(message -> clientId.equals(message.from()) && MqttMessageType.PUBREL.equals(message.type()))
                .findFirst().ifPresent(pushService::internalSend);

        // qos缓存先存放消息的状态，这里mqtt消息已处理完成
        MessageCache.getInstance(igniteMessage).remove(channel.attr(Constants.KEY_CLIENT_ID).get(), variableHeader.messageId());

        // 返回发布完成回执
        MessageResponse.pubcomp(channel, variableHeader.messageId());
    }
}
