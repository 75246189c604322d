/*
 * Carries an outgoing MQTT publish in a serializable form. newInstance builds one from a received
 * MqttPublishMessage by reading the packet id and topic from its variable header, QoS and retain
 * from its fixed header, and the payload as bytes.
 */
package com.bravara.iot.common.model.mqtt;

import com.bravara.iot.common.util.ParserKit;

import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 发送消息
 */
@Data
@Accessors(fluent = true)
public class SendMessage implements Serializable {
    private static final long serialVersionUID = 3934400295613105846L;
    /**
     * Boxed, so it can be null when the message is built without newInstance.
     */
    private Integer id; // 功能消息标识Id，非业务消息
    private String topic;
    private boolean dup;
    private MqttQoS mqttQoS;
    private boolean retain;
    private byte[] payload;
    private String from;
    private MqttMessageType type;

    /**
     * 构造发送消息实例
     *
     * @param msg {@code MqttPublishMessage}
     * @return {@code SendMessage}
     */
    public static SendMessage newInstance(MqttPublishMessage msg) {
        // dup is always reset to false, and from and type are left unset for the caller.
        // ParserKit.copyByteBuf turns the payload buffer into the byte array this class stores.
        return new SendMessage()
                .id(msg.variableHeader().packetId())
                .topic(msg.variableHeader().topicName())
                .dup(false)
                .mqttQoS(msg.fixedHeader().qosLevel())
                .retain(msg.fixedHeader().isRetain())
                .payload(ParserKit.copyByteBuf(msg.payload()));
    }
}
