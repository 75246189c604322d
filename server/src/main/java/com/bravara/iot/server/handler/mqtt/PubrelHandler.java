/*
 * Completes a client's QoS 2 publish when that client sends PUBREL. The handler finds cached
 * messages with the PUBREL's message id, keeps those sent by this channel's client that are still
 * marked PUBREL, and stores them again marked PUBLISH. It then pushes the first of them through
 * PushService and answers PUBCOMP on the same channel.
 */
package com.bravara.iot.server.handler.mqtt;

import com.bravara.iot.common.Constants;
import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.service.mqtt.MessageResponse;
import com.bravara.iot.server.cache.MessageCache;
import com.bravara.iot.common.handler.BaseMessageHandler;
import com.bravara.iot.server.service.PushService;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * QOS=2消息处理
 * 空消息
 */
public class PubrelHandler extends BaseMessageHandler {
    private final PushService pushService;

    public PubrelHandler(PushService pushService) {
        // Passes PUBREL to the base handler as the packet type this handler serves.
        super(MqttMessageType.PUBREL);
        this.pushService = pushService;
    }

    @Override
    public void handle(Channel channel, Object object) {
        MqttMessage msg = (MqttMessage) object;
        MqttMessageIdVariableHeader variableHeader = (MqttMessageIdVariableHeader) msg.variableHeader();

        // PUBREL 只带消息标识：该客户端以此标识存储、待释放的消息，按订阅者存放
        String clientId = channel.attr(Constants.KEY_CLIENT_ID).get();
        // Filtering on sender and PUBREL type drops other clients' messages that reuse the same
        // id, and drops messages already moved to PUBLISH.
        List<Map.Entry<String, SendMessage>> released = MessageCache.getInstance(igniteMessage)
                .findByMessageId(variableHeader.messageId()).stream()
                .flatMap(stored -> stored.entrySet().stream())
                .filter(stored -> clientId.equals(stored.getValue().from())
                        && MqttMessageType.PUBREL.equals(stored.getValue().type()))
                .collect(Collectors.toList());

        // qos缓存先存放消息的状态，这里mqtt消息已释放：为各订阅者存储的消息改为等待其确认，
        // 由其 PUBACK/PUBCOMP 删除；推送之前改好，订阅者的确认不会先到
        released.forEach(stored -> {
            // The entry is removed by key and message id, then put back under the same key with
            // type PUBLISH, so a repeated PUBREL no longer passes the filter above but still gets
            // a PUBCOMP.
            MessageCache.getInstance(igniteMessage).remove(stored.getKey(), variableHeader.messageId());
            MessageCache.getInstance(igniteMessage).put(stored.getKey(), stored.getValue().type(MqttMessageType.PUBLISH));
        });

        // 推送消息
        released.stream().map(Map.Entry::getValue).findFirst().ifPresent(pushService::internalSend);

        // 返回发布完成回执
        MessageResponse.pubcomp(channel, variableHeader.messageId());
    }
}
