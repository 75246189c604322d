package com.bravara.iot.client.service;

import com.bravara.iot.common.model.mqtt.MqttConnectOptions;
import com.bravara.iot.common.service.mqtt.MessageRequest;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;

/**
 * What the client does with each MQTT packet it receives, and the packets it sends of its own.
 */
public interface IMqttMessage {
    /**
     * Sent once the TCP connection is up: the first packet must be CONNECT.
     */
    default void connect(Channel channel, MqttConnectOptions options) {
        MessageRequest.connect(channel, options);
    }

    void connack(MqttConnAckMessage msg);

    void publish(Channel channel, MqttMessage msg);

    void puback(Channel channel, MqttMessage msg);

    void pubrec(Channel channel, MqttMessage msg);

    void pubrel(Channel channel, MqttMessage msg);

    void pubcomp(Channel channel, MqttMessage msg);

    void suback(Channel channel, MqttSubAckMessage msg);

    void unsubBack(Channel channel, MqttMessage msg);

    void pingreq(Channel channel);

    void disconnect(Channel channel);

    void exceptionCaught(Throwable cause);
}
