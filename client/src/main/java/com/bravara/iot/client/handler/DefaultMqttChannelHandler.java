/*
 * Client-side Netty handler that routes each inbound MQTT packet, by its fixed-header type, to the
 * matching IMqttMessage method, passing the channel so that replies go out on the same connection.
 * When the channel becomes active it sends a connect built from the stored options. A writer-idle
 * event sends a ping, and other user events go to the superclass. The two fields are set once in
 * the constructor and shared by every pipeline that holds this sharable instance.
 */
package com.bravara.iot.client.handler;

import com.bravara.iot.client.service.IMqttMessage;
import com.bravara.iot.common.handler.DefaultSimpleChannelHandler;
import com.bravara.iot.common.model.mqtt.MqttConnectOptions;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Optional;

@ChannelHandler.Sharable
public abstract class DefaultMqttChannelHandler extends DefaultSimpleChannelHandler<MqttMessage> {
    private final MqttConnectOptions options;
    private final IMqttMessage mqttMessageService;

    public DefaultMqttChannelHandler(MqttConnectOptions options, IMqttMessage mqttMessageService) {
        this.options = options;
        this.mqttMessageService = mqttMessageService;
    }

    @Override
    public void handleMessage(ChannelHandlerContext ctx, MqttMessage msg) {
        // A message without a fixed header is dropped silently, and any type with no case here,
        // such as PINGRESP, passes through the switch with no action.
        Optional.ofNullable(msg.fixedHeader()).ifPresent(fixedHeader -> {
            switch (fixedHeader.messageType()) {
                case CONNACK:
                    // Only CONNACK is handled without the channel; this cast and the SUBACK cast
                    // rely on the decoder producing those subclasses.
                    mqttMessageService.connack((MqttConnAckMessage) msg);
                    break;
                case PUBLISH:
                    mqttMessageService.publish(ctx.channel(), msg);
                    break;
                case PUBACK:
                    mqttMessageService.puback(ctx.channel(), msg);
                    break;
                case PUBREC:
                    mqttMessageService.pubrec(ctx.channel(), msg);
                    break;
                case PUBREL:
                    mqttMessageService.pubrel(ctx.channel(), msg);
                    break;
                case PUBCOMP:
                    mqttMessageService.pubcomp(ctx.channel(), msg);
                    break;
                case SUBACK:
                    mqttMessageService.suback(ctx.channel(), (MqttSubAckMessage) msg);
                    break;
                case UNSUBACK:
                    mqttMessageService.unsubBack(ctx.channel(), msg);
                    break;
            }
        });
    }

    /**
     * TCP连接成功时触发,发送MQTT CONN报文
     */
    public void channelActive(ChannelHandlerContext ctx) {
        // The connect packet goes out as soon as TCP is up, so the broker's CONNACK later arrives
        // through handleMessage.
        mqttMessageService.connect(ctx.channel(), options);
    }

    /**
     * 连接保持超时,发送MQTT PINGREQ报文
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            // Reader-idle and all-idle events end here without a ping and are not passed to the
            // superclass.
            if (event.state() == IdleState.WRITER_IDLE) {
                mqttMessageService.pingreq(ctx.channel());
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }
}
