/*
 * Builds the broker-side replies to MQTT client packets and writes each at once to the client's
 * channel. Each reply echoes what the matching request carried: the packet id of a SUBSCRIBE,
 * UNSUBSCRIBE or PUBLISH. A reply must therefore use the id read from that request.
 */
package com.bravara.iot.common.service.mqtt;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;

public class MessageResponse {
    /**
     * sessionPresent must be false when returnCode refuses the connection, the client asked for a
     * clean session, or no session of the client is stored.
     */
    public static void connack(Channel channel, MqttConnectReturnCode returnCode, boolean sessionPresent) {
        channel.writeAndFlush(new MqttConnAckMessage(
                // 固定头
                new MqttFixedHeader(MqttMessageType.CONNACK, false, MqttQoS.AT_MOST_ONCE, false, 2),
                // 可变头
                new MqttConnAckVariableHeader(returnCode, sessionPresent)
        ));
    }

    /**
     * grantedQoSLevels needs one entry per topic filter of the SUBSCRIBE, in the same order, each
     * a granted QoS or 0x80 for a refused filter.
     */
    public static void suback(Channel channel, Iterable<Integer> grantedQoSLevels, int messageId) {
        channel.writeAndFlush(MqttMessageFactory.newMessage(new MqttFixedHeader(MqttMessageType.SUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0),
                MqttMessageIdVariableHeader.from(messageId),
                new MqttSubAckPayload(grantedQoSLevels)
        ));
    }

    /**
     * UNSUBACK has no payload in MQTT 3.1.1, hence the null; only the packet id is sent back.
     */
    public static void unsuback(Channel channel, int messageId) {
        channel.writeAndFlush(MqttMessageFactory.newMessage(new MqttFixedHeader(MqttMessageType.UNSUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0),
                MqttMessageIdVariableHeader.from(messageId),
                null
        ));
    }

    /**
     * Serves both PUBACK, the answer to a QoS 1 publish, and PUBREC, the first answer to a QoS 2
     * publish, since messageType is passed in; qos goes into the fixed-header flag bits unchanged.
     */
    public static void puback(Channel channel, MqttMessageType messageType, MqttQoS qos, int messageId) {
        channel.writeAndFlush(new MqttPubAckMessage(
                new MqttFixedHeader(messageType, false, qos, false, 2),
                MqttMessageIdVariableHeader.from(messageId)
        ));
    }

    /**
     * Second step of the QoS 2 exchange, sent after a PUBREC arrives; the protocol fixes its
     * header flags to 0010, hence AT_LEAST_ONCE.
     */
    public static void pubrel(Channel channel, int messageId) {
        channel.writeAndFlush(new MqttMessage(
                new MqttFixedHeader(MqttMessageType.PUBREL, false, MqttQoS.AT_LEAST_ONCE, false, 2),
                MqttMessageIdVariableHeader.from(messageId)
        ));
    }

    /**
     * Last step of QoS 2, answering a PUBREL with the same packet id, after which that id may be
     * used again.
     */
    public static void pubcomp(Channel channel, int messageId) {
        channel.writeAndFlush(new MqttMessage(
                new MqttFixedHeader(MqttMessageType.PUBCOMP, false, MqttQoS.AT_MOST_ONCE, false, 2),
                MqttMessageIdVariableHeader.from(messageId)
        ));
    }

    public static void pingresp(Channel channel) {
        channel.writeAndFlush(new MqttMessage(
                new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0)
        ));
    }
}
