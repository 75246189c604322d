/*
 * Keeps one process-wide map from channel id to logged-in MessageChannel, held in a
 * ConcurrentHashMap so handlers on any event loop thread can share it.
 */
package com.bravara.iot.server.cache;

import com.bravara.iot.common.model.custom.MessageChannel;
import com.bravara.iot.common.model.custom.SystemMessage;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 自定义协议通道缓存
 * Channels are live connections of this JVM, keyed by channel id.
 */
public class ChannelCache {
    private static final ChannelCache instance = new ChannelCache();
    private final ConcurrentHashMap<String, MessageChannel> channels = new ConcurrentHashMap<>();

    public static ChannelCache getInstance() {
        return instance;
    }

    public MessageChannel get(String channelId) {
        return channels.get(channelId);
    }

    public void put(String channelId, MessageChannel channel) {
        channels.put(channelId, channel);
    }

    public void remove(String channelId) {
        channels.remove(channelId);
    }

    /**
     * 推送系统消息到所有已登录的通道
     */
    public void push(SystemMessage message) {
        // Each write is sent without waiting, so a closed channel fails only its own write;
        // channels added during the loop may be missed.
        channels.values().forEach(messageChannel -> messageChannel.channel().writeAndFlush(message));
    }
}
