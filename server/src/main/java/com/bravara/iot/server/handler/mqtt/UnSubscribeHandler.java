/*
 * On UNSUBSCRIBE, removes this client's subscription for each listed topic from SubscribeCache,
 * then answers UNSUBACK with the request's message id.
 */
package com.bravara.iot.server.handler.mqtt;

import com.bravara.iot.common.Constants;
import com.bravara.iot.common.handler.BaseMessageHandler;
import com.bravara.iot.common.service.mqtt.MessageResponse;
import com.bravara.iot.server.cache.SubscribeCache;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

/**
 * 取消订阅
 */
public class UnSubscribeHandler extends BaseMessageHandler {
    public UnSubscribeHandler() {
        super(MqttMessageType.UNSUBSCRIBE);
    }

    @Override
    public void handle(Channel channel, Object object) {
        MqttUnsubscribeMessage msg = (MqttUnsubscribeMessage) object;
        String clientId = channel.attr(Constants.KEY_CLIENT_ID).get();
        // Removal is by topic and client id, so other clients' subscriptions to the same topic
        // stay. The id comes from the attribute set at CONNECT.
        msg.payload().topics().forEach(topic -> SubscribeCache.getInstance(igniteSubscribe).remove(topic, clientId));
        MessageResponse.unsuback(channel, msg.variableHeader().messageId());
    }
}
