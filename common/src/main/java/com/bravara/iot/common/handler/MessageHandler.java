/*
 * Callback that receives a channel together with any received object.
 */
package com.bravara.iot.common.handler;

import io.netty.channel.Channel;

/**
 * Title: 消息处理<br>
 */
public interface MessageHandler {
    void handle(Channel channel, Object object);
}
