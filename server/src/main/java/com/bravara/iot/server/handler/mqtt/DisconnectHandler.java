/*
 * Ends a session on DISCONNECT: a clean session goes to the inherited cleanSession, otherwise only
 * the SessionCache entry is dropped, and the channel is closed afterwards.
 */
package com.bravara.iot.server.handler.mqtt;

import com.bravara.iot.common.Constants;
import com.bravara.iot.common.cache.SessionCache;
import com.bravara.iot.common.handler.BaseMessageHandler;
import com.bravara.iot.common.model.mqtt.SessionStore;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageType;

/**
 * 断开连接
 * 会话随之结束，不再发布遗嘱；清理会话时一并删除订阅与存储的消息
 */
public class DisconnectHandler extends BaseMessageHandler {
    public DisconnectHandler() {
        super(MqttMessageType.DISCONNECT);
    }

    @Override
    public void handle(Channel channel, Object object) {
        String clientId = channel.attr(Constants.KEY_CLIENT_ID).get();
        SessionStore session = SessionCache.getInstance().get(clientId);
        if (session != null && session.cleanSession()) {
            cleanSession(clientId);
        } else {
            // Subscriptions and stored messages stay for the persistent session. With the entry
            // gone, channelInactive on the closing channel finds no session and publishes no will.
            SessionCache.getInstance().remove(clientId);
        }
        channel.close();
    }
}
