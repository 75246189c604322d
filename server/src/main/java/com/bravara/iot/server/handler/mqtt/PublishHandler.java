/*
 * Processes a client's PUBLISH. It keeps retained messages per topic and indexes one Elasticsearch
 * span per subscriber other than the sender, then delivers by QoS. QoS 0 is pushed through
 * PushService. QoS 1 is stored per subscriber as PUBLISH, pushed, and acknowledged with PUBACK.
 * QoS 2 is stored per subscriber as PUBREL and answered with PUBREC. The sender's id comes from
 * the channel attribute ConnectHandler set.
 */
package com.bravara.iot.server.handler.mqtt;

import com.bravara.cloud.kit.IdGenerator;
import com.bravara.iot.common.Constants;
import com.bravara.iot.common.model.mqtt.ImSpan;
import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.model.mqtt.SubscribeMessage;
import com.bravara.iot.common.service.mqtt.MessageResponse;
import com.bravara.iot.server.cache.MessageCache;
import com.bravara.iot.server.cache.RetainedCache;
import com.bravara.iot.server.cache.SubscribeCache;
import com.bravara.iot.common.handler.BaseMessageHandler;
import com.bravara.iot.server.serialize.JSON;
import com.bravara.iot.server.service.PushService;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.ignite.IgniteCache;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PublishHandler extends BaseMessageHandler {
    @Resource(name = "igniteSubscribe")
    private IgniteCache<String, ConcurrentHashMap<String, SubscribeMessage>> igniteSubscribe;
    @Resource(name = "igniteMessage")
    private IgniteCache<String, ConcurrentHashMap<Integer, SendMessage>> igniteMessage;
    @Resource(name = "igniteRetained")
    private IgniteCache<String, SendMessage> igniteRetained;
    @Resource
    private PushService pushService;
    @Resource
    private TransportClient client;
    /**
     * Injected by field name, so this is the "iot-span" String bean from
     * ElasticSearchConfiguration.
     */
    @Resource
    private String spanIndexName;
    @Resource
    private IdGenerator idGenerator;

    public PublishHandler() {
        super(MqttMessageType.PUBLISH);
    }

    @Override
    public void handle(Channel channel, Object object) {
        MqttPublishMessage msg = (MqttPublishMessage) object;
        MqttFixedHeader fixedHeader = msg.fixedHeader();
        MqttPublishVariableHeader variableHeader = msg.variableHeader();
        // from() records the sender's client id, which storeOnEs compares with each subscriber's
        // id.
        SendMessage sendMessage = SendMessage.newInstance(msg)
                .from(channel.attr(Constants.KEY_CLIENT_ID).get());
        if (sendMessage.retain()) {
            log.debug(">>> save retain message on {}", sendMessage.topic());
            RetainedCache.getInstance(igniteRetained).put(sendMessage.topic(), sendMessage);
        }
        // The flag is cleared only after RetainedCache.put, so subscribers already connected
        // receive the live copy without the retain flag, as MQTT asks for messages that are not a
        // response to a new subscription.
        sendMessage.retain(false);
        // 存储
        store(sendMessage);
        switch (fixedHeader.qosLevel()) {
            case AT_MOST_ONCE:
                pushService.internalSend(sendMessage);
                break;
            case AT_LEAST_ONCE:
                storeMessage(sendMessage, MqttMessageType.PUBLISH);
                pushService.internalSend(sendMessage);
                // The PUBACK echoes the publisher's packet id; the QoS argument is the ack
                // packet's own fixed-header value.
                MessageResponse.puback(channel, MqttMessageType.PUBACK, MqttQoS.AT_MOST_ONCE, variableHeader.packetId());
                break;
            case EXACTLY_ONCE:
                // QoS 2 entries are stored with type PUBREL, and this branch only answers PUBREC
                // to the publisher. It makes no push itself, and MqttQoS.FAILURE falls to the
                // default branch, which does nothing.
                storeMessage(sendMessage, MqttMessageType.PUBREL);
                MessageResponse.puback(channel, MqttMessageType.PUBREC, MqttQoS.AT_MOST_ONCE, variableHeader.packetId());
                break;
            default:
                break;
        }
    }

    /**
     * 按订阅者将消息存储到 ES
     */
    private void store(SendMessage message) {
        // One span is indexed per subscription that findByTopic returns for the message's topic.
        SubscribeCache.getInstance(igniteSubscribe).findByTopic(message.topic())
                .forEach(subscribe -> {
                    log.debug(">>> store on cloud with topic {}", message.topic());
                    storeOnEs(subscribe.clientId(), message);
                });
    }

    /**
     * es 存储
     */
    private void storeOnEs(String toClientId, SendMessage message) {
        // A client subscribed to a topic it publishes on gets no span for its own message; only
        // spans addressed to other subscribers are written.
        if (toClientId.equals(message.from())) {
            return;
        }
        // Each span is a JSON document of type "mqtt" in the span index. It gets a new id from the
        // IdGenerator bean, the sender, this subscriber, the topic, and the payload decoded as
        // UTF-8.
        client.prepareIndex(spanIndexName, "mqtt")
                .setSource(
                        JSON.getInstance().obj2json(
                                new ImSpan().id(idGenerator.nextId())
                                        .from(message.from())
                                        .to(toClientId)
                                        .topic(message.topic())
                                        .payload(new String(message.payload(), StandardCharsets.UTF_8))),
                        XContentType.JSON)
                .get();
    }

    /**
     * 存储消息，qos>0
     */
    private void storeMessage(SendMessage message, MqttMessageType type) {
        // The same SendMessage is given the type PUBLISH or PUBREL and put into MessageCache under
        // each matching subscriber's client id. PubackHandler and PubcompHandler later remove it,
        // and ConnectHandler resends it on a persistent reconnect.
        SubscribeCache.getInstance(igniteSubscribe).findByTopic(message.topic())
                .forEach(subscribe -> MessageCache.getInstance(igniteMessage).put(subscribe.clientId(), message.type(type)));
    }
}
