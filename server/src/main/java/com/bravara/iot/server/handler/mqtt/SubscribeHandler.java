/*
 * Handles SUBSCRIBE from a connected client. It stores one SubscribeMessage per requested filter
 * in SubscribeCache, then answers SUBACK granting each filter the QoS it asked for. Last, it sends
 * the retained message kept for each filter, if any. Subscriptions are recorded before the SUBACK,
 * so a publish the client makes after seeing the SUBACK already finds them.
 */
package com.bravara.iot.server.handler.mqtt;

import com.bravara.iot.common.Constants;
import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.model.mqtt.SubscribeMessage;
import com.bravara.iot.common.service.mqtt.MessageRequest;
import com.bravara.iot.common.service.mqtt.MessageResponse;
import com.bravara.iot.server.cache.RetainedCache;
import com.bravara.iot.server.cache.SubscribeCache;
import com.bravara.iot.common.handler.BaseMessageHandler;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.ignite.IgniteCache;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SubscribeHandler extends BaseMessageHandler {
    @Resource(name = "igniteSubscribe")
    private IgniteCache<String, ConcurrentHashMap<String, SubscribeMessage>> igniteSubscribe;
    @Resource(name = "igniteRetained")
    private IgniteCache<String, SendMessage> igniteRetained;

    public SubscribeHandler() {
        super(MqttMessageType.SUBSCRIBE);
    }

    @Override
    public void handle(Channel channel, Object object) {
        String clientId = channel.attr(Constants.KEY_CLIENT_ID).get();
        MqttSubscribeMessage msg = (MqttSubscribeMessage) object;
        // Entries are keyed by the filter text and carry the client id from the CONNECT attribute
        // and the requested QoS as an int, 0, 1 or 2.
        msg.payload().topicSubscriptions().forEach(subscription -> SubscribeCache.getInstance(igniteSubscribe).put(
                subscription.topicName(),
                new SubscribeMessage()
                        .clientId(clientId)
                        .topicName(subscription.topicName())
                        .mqttQoS(subscription.qualityOfService().value())
        ));
        // One granted QoS per filter, in request order, as SUBACK expects; filters requested at
        // QoS 2 and 0 give [2, 0].
        List<Integer> mqttQoSList = msg.payload().topicSubscriptions().stream()
                .map(subscription -> subscription.qualityOfService().value())
                .collect(Collectors.toList());
        // The SUBACK goes out before any retained message. The retained lookup below uses each
        // filter's text as the RetainedCache key, and PublishHandler stores retained messages
        // under their publish topic.
        MessageResponse.suback(channel, mqttQoSList, msg.variableHeader().messageId());
        // 发送本次订阅主题的保留消息
        msg.payload().topicSubscriptions()
                .forEach(subscription -> Optional.ofNullable(RetainedCache.getInstance(igniteRetained).get(subscription.topicName()))
                        .ifPresent(sendMessage -> {
                            log.debug(">>> publish retained message to {}", clientId);
                            // Retained messages go straight to this channel through
                            // MessageRequest.publish, not through PushService, so only the
                            // subscribing client receives them.
                            MessageRequest.publish(channel, sendMessage);
                        }));
    }
}
