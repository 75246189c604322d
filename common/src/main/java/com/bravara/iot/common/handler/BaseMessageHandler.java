/*
 * Base of a tree of MQTT message handlers, where each node handles messages of its own type and
 * passes every message on to its first child of the same type. Nodes share three Ignite caches for
 * subscriptions, retained messages and per-client pending messages. Set the caches on a parent
 * before calling filter, because filter copies only the caches the parent already holds into the
 * child. cleanSession clears a client's session, subscriptions and stored messages.
 */
package com.bravara.iot.common.handler;

import com.bravara.iot.common.cache.MessageCache;
import com.bravara.iot.common.cache.SessionCache;
import com.bravara.iot.common.cache.SubscribeCache;
import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.model.mqtt.SubscribeMessage;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;
import org.apache.ignite.IgniteCache;

/**
 * Title: 消息抽象<br>
 */
@Slf4j
public abstract class BaseMessageHandler implements MessageHandler {
    private MqttMessageType type;
    private List<BaseMessageHandler> filters;

    protected IgniteCache<String, ConcurrentHashMap<String, SubscribeMessage>> igniteSubscribe;
    protected IgniteCache<String, SendMessage> igniteRetained;
    protected IgniteCache<String, ConcurrentHashMap<Integer, SendMessage>> igniteMessage;

    public BaseMessageHandler(MqttMessageType type) {
        this.filters = new ArrayList<>();
        this.type = type;
    }

    /**
     * 设置消息处理类
     */
    public BaseMessageHandler filter(BaseMessageHandler filter) {
        // Only non-null caches are copied, so a cache given to the parent after this call never
        // reaches a child that was already added.
        if (igniteSubscribe != null) filter.igniteSubscribe(igniteSubscribe);
        if (igniteRetained != null) filter.igniteRetained(igniteRetained);
        if (igniteMessage != null) filter.igniteMessage(igniteMessage);

        this.filters.add(filter);
        return this;
    }

    /**
     * 下一步
     */
    public void proceed(MqttMessageType type, Channel channel, Object object) {
        // A match here does not stop forwarding, so if the root and a child both have type
        // PUBLISH, a PUBLISH message is handled twice.
        if (this.type.equals(type)) {
            log.debug(">>> message type: {}", type);
            this.handle(channel, object);
        }

        // Recursion goes only into the first non-null child whose type equals the message type,
        // and nothing happens when no child matches.
        filters.stream().filter(Objects::nonNull)
                .filter(filter -> type.equals(filter.type))
                .findFirst().ifPresent((filter) -> filter.proceed(type, channel, object));
    }

    /**
     * 清除会话
     */
    protected void cleanSession(String clientId) {
        SessionCache.getInstance().remove(clientId);
        SubscribeCache.getInstance(igniteSubscribe).remove(clientId);
        MessageCache.getInstance(igniteMessage).remove(clientId);
    }

    public BaseMessageHandler igniteSubscribe(IgniteCache<String, ConcurrentHashMap<String, SubscribeMessage>> igniteSubscribe) {
        this.igniteSubscribe = igniteSubscribe;
        return this;
    }

    public BaseMessageHandler igniteRetained(IgniteCache<String, SendMessage> igniteRetained) {
        this.igniteRetained = igniteRetained;
        return this;
    }

    public BaseMessageHandler igniteMessage(IgniteCache<String, ConcurrentHashMap<Integer, SendMessage>> igniteMessage) {
        this.igniteMessage = igniteMessage;
        return this;
    }
}
