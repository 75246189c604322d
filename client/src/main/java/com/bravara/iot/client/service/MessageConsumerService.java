/*
 * Reacts to MQTT packets that reach the client: received PUBLISH messages go to an optional
 * ResponseCallback, and protocol handshakes are answered on the same channel. A QoS 1 publish is
 * answered with PUBACK and a QoS 2 publish with PUBREC; a QoS 0 publish gets no reply. The QoS 2
 * receive flow ends in pubrel, which replies PUBCOMP, while pubrec answers the broker's PUBREC
 * with PUBREL. Refused CONNACK codes are only logged, and exceptions are printed and then passed
 * to the callback's onFailure.
 */
package com.bravara.iot.client.service;

import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.service.ResponseCallback;
import com.bravara.iot.common.service.mqtt.MessageRequest;
import com.bravara.iot.common.service.mqtt.MessageResponse;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageConsumerService implements IMqttMessage {
    private static final Logger log = LoggerFactory.getLogger(MessageConsumerService.class);
    /**
     * May be null; each use below checks for null first.
     */
    private final ResponseCallback<SendMessage> callback;

    public MessageConsumerService(ResponseCallback<SendMessage> callback) {
        this.callback = callback;
    }

    @Override
    public void connack(MqttConnAckMessage msg) {
        MqttConnAckVariableHeader mqttConnAckVariableHeader = msg.variableHeader();
        // CONNECTION_ACCEPTED and any code without a case fall through the switch with nothing
        // logged.
        switch (mqttConnAckVariableHeader.connectReturnCode()) {
            case CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD:
                log.error("用户名密码错误");
                break;
            case CONNECTION_REFUSED_IDENTIFIER_REJECTED:
                log.error("clientId身份验证失败");
                break;
            case CONNECTION_REFUSED_SERVER_UNAVAILABLE:
                log.error("服务不可用");
                break;
            case CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION:
                log.error("mqtt版本不可用");
                break;
            case CONNECTION_REFUSED_NOT_AUTHORIZED:
                log.error("未授权连接");
                break;
        }
    }

    @Override
    public void publish(Channel channel, MqttMessage msg) {
        MqttFixedHeader fixedHeader = msg.fixedHeader();
        // This cast assumes only PUBLISH packets are routed here; any other message type raises
        // ClassCastException.
        MqttPublishMessage message = (MqttPublishMessage) msg;
        MqttPublishVariableHeader variableHeader = message.variableHeader();
        // The callback runs before the acknowledgement is written, so if onResponse throws, no
        // PUBACK or PUBREC is sent.
        if (callback != null) callback.onResponse(SendMessage.newInstance(message));
        // AT_MOST_ONCE has no case, so a QoS 0 publish is not acknowledged.
        switch (fixedHeader.qosLevel()) {
            case AT_LEAST_ONCE:
                // The incoming packet id is echoed back, so a QoS 1 publish with id 7 is answered
                // by PUBACK 7. The reply's own header QoS is AT_MOST_ONCE.
                MessageResponse.puback(channel, MqttMessageType.PUBACK, MqttQoS.AT_MOST_ONCE, variableHeader.packetId());
                break;
            case EXACTLY_ONCE:
                // PUBREC is the first reply of the QoS 2 flow; the broker then sends PUBREL, which
                // is handled by pubrel below.
                MessageResponse.puback(channel, MqttMessageType.PUBREC, MqttQoS.AT_MOST_ONCE, variableHeader.packetId());
                break;
        }
    }

    @Override
    public void puback(Channel channel, MqttMessage msg) {
    }

    @Override
    public void pubrec(Channel channel, MqttMessage msg) {
        // The PUBREL reuses the message id from the broker's PUBREC.
        MqttMessageIdVariableHeader variableHeader = (MqttMessageIdVariableHeader) msg.variableHeader();
        MessageResponse.pubrel(channel, variableHeader.messageId());
    }

    @Override
    public void pubrel(Channel channel, MqttMessage msg) {
        MqttMessageIdVariableHeader variableHeader = (MqttMessageIdVariableHeader) msg.variableHeader();
        // Replying PUBCOMP with the same id ends the QoS 2 exchange for that message.
        MessageResponse.pubcomp(channel, variableHeader.messageId());
    }

    @Override
    public void pubcomp(Channel channel, MqttMessage msg) {

    }

    @Override
    public void suback(Channel channel, MqttSubAckMessage msg) {

    }

    @Override
    public void unsubBack(Channel channel, MqttMessage msg) {
    }

    @Override
    public void pingreq(Channel channel) {
        MessageRequest.pingreq(channel);
    }

    @Override
    public void disconnect(Channel channel) {
        MessageRequest.disconnect(channel);
    }

    @Override
    public void exceptionCaught(Throwable cause) {
        // The trace is printed even when no callback is set; onFailure is called only when one is
        // present.
        cause.printStackTrace();
        if (callback != null) callback.onFailure(cause);
    }
}
