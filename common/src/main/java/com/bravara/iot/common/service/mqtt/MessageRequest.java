/*
 * Builds MQTT 3.1.1 client-side control packets with Netty's codec classes and writes each one
 * straight to the given channel with writeAndFlush, one static method per packet type. The methods
 * share only the static idGenerator, which the string overload of publish uses to number messages;
 * subscribe and unsubscribe take their packet id from the caller instead. By the protocol, connect
 * must be the first packet written on a new connection, before any publish, subscribe or pingreq.
 */
package com.bravara.iot.common.service.mqtt;

import com.bravara.iot.common.model.mqtt.MqttConnectOptions;
import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.util.id.IdGenerator;
import com.bravara.iot.common.util.id.IncrementIdGenerator;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectVariableHeader;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttSubscribePayload;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribePayload;
import io.netty.handler.codec.mqtt.MqttVersion;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageRequest {
    private static final Logger log = LoggerFactory.getLogger(MessageRequest.class);
    /**
     * Public, static and non-final, so every caller on every thread shares it and it can be
     * swapped; IncrementIdGenerator's compare-and-set keeps concurrent ids distinct.
     */
    public static IdGenerator idGenerator = new IncrementIdGenerator();

    /**
     * 客户端建立TCP连接之后第一个包必须是CONNECT
     */
    public static void connect(Channel channel, MqttConnectOptions options) {
        // The username and password flags are set only for the values options holds, and
        // getWillMessage() is dereferenced unconditionally, so it must not be null.
        channel.writeAndFlush(new MqttConnectMessage(
                // 固定头
                new MqttFixedHeader(MqttMessageType.CONNECT, false, MqttQoS.AT_MOST_ONCE, false, 10),
                // 可变头
                new MqttConnectVariableHeader(
                        MqttVersion.MQTT_3_1_1.protocolName(),
                        MqttVersion.MQTT_3_1_1.protocolLevel(),
                        options.getUsername() != null,
                        options.getPassword() != null,
                        options.isWillRetain(),
                        options.getWillQos(),
                        options.isWillFlag(),
                        options.isCleanSession(),
                        options.getKeepAliveInterval()
                ),
                // 载荷
                new MqttConnectPayload(
                        options.getClientId(), //Client Identifier (ClientId)
                        options.getWillTopic(), //遗嘱topic
                        options.getWillMessage().getBytes(),
                        options.getUsername(), //用户名
                        options.getPassword() == null ? null : options.getPassword().getBytes()  //密码
                )
        ));
    }

    /**
     * Wraps the arguments in a SendMessage with a fresh id from idGenerator, then delegates; the
     * text is encoded with the platform default charset, and qos is converted with
     * MqttQoS.valueOf, so 1 gives AT_LEAST_ONCE.
     */
    public static void publish(Channel channel, String topic, String message, boolean retained, int qos) {
        publish(channel, new SendMessage()
                .id(idGenerator.nextId())
                .topic(topic)
                .mqttQoS(MqttQoS.valueOf(qos))
                .retain(retained)
                .payload(message.getBytes()));
    }

    /**
     * 发布消息
     */
    public static void publish(Channel channel, SendMessage msg) {
        // The payload is decoded with the platform default charset only for this debug line, so
        // binary payloads log as garbled text.
        log.debug(">>> publish to topic: {} of message: {}", msg.topic(), new String(msg.payload()));
        // The dup flag, QoS and retain flag come from msg, and Unpooled.wrappedBuffer wraps the
        // payload array without copying it, so the array must stay unchanged until the write
        // completes.
        channel.writeAndFlush(new MqttPublishMessage(
                // 固定头
                new MqttFixedHeader(MqttMessageType.PUBLISH, msg.dup(), msg.mqttQoS(), msg.retain(), 0),
                // 可变头
                new MqttPublishVariableHeader(msg.topic(), msg.id()),
                Unpooled.wrappedBuffer(msg.payload())  //消息内容
        ));
    }

    /**
     * The caller supplies messageId and matches it to the SUBACK, which carries the same id;
     * AT_LEAST_ONCE is used because MQTT 3.1.1 fixes the SUBSCRIBE header flags to 0010.
     */
    public static void subscribe(Channel channel, List<MqttTopicSubscription> mqttTopicSubscriptions, int messageId) {
        channel.writeAndFlush(new MqttSubscribeMessage(
                // 固定头
                new MqttFixedHeader(MqttMessageType.SUBSCRIBE, false, MqttQoS.AT_LEAST_ONCE, false, 0),
                // 可变头：消息标识符
                MqttMessageIdVariableHeader.from(messageId),
                // 载荷
                new MqttSubscribePayload(mqttTopicSubscriptions)
        ));
    }

    /**
     * As with subscribe, the 0010 flags are mandated for UNSUBSCRIBE, and the caller's messageId
     * comes back in the UNSUBACK.
     */
    public static void unsubscribe(Channel channel, List<String> topic, int messageId) {
        channel.writeAndFlush(new MqttUnsubscribeMessage(
                // 固定头
                new MqttFixedHeader(MqttMessageType.UNSUBSCRIBE, false, MqttQoS.AT_LEAST_ONCE, false, 2),
                // 可变头：消息标识符
                MqttMessageIdVariableHeader.from(messageId),
                // 载荷
                new MqttUnsubscribePayload(topic)
        ));
    }

    /**
     * Keep-alive probe that the broker answers with PINGRESP; sending one within the
     * keepAliveInterval given at connect keeps the session open.
     */
    public static void pingreq(Channel channel) {
        channel.writeAndFlush(new MqttMessage(
                new MqttFixedHeader(MqttMessageType.PINGREQ, false, MqttQoS.AT_MOST_ONCE, false, 0)
        ));
    }

    /**
     * Only tells the broker the client is leaving; the channel itself is not closed here.
     */
    public static void disconnect(Channel channel) {
        channel.writeAndFlush(new MqttMessage(
                new MqttFixedHeader(MqttMessageType.DISCONNECT, false, MqttQoS.AT_MOST_ONCE, false, 2)
        ));
    }
}
