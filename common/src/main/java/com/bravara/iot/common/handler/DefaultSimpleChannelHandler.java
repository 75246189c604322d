package com.bravara.iot.common.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * Title: 消息处理适配<br>
 * Hands each message of type T to handleMessage; the message is released after it returns.
 */
public abstract class DefaultSimpleChannelHandler<T> extends SimpleChannelInboundHandler<T> {
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, T msg) {
        handleMessage(ctx, msg);
    }

    public abstract void handleMessage(ChannelHandlerContext ctx, T msg);
}
