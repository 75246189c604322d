/*
 * Pairs a Netty channel with a username; ChannelCache stores these by channel id.
 */
package com.bravara.iot.common.model.custom;

import io.netty.channel.Channel;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 已登录的通道
 */
@Data
@Accessors(fluent = true)
public class MessageChannel {
    private Channel channel;
    private String username;
}
