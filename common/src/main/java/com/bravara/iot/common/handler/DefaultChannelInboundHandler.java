package com.bravara.iot.common.handler;

/**
 * Title: 消息处理适配<br>
 * Takes every inbound message, whatever its type.
 */
public abstract class DefaultChannelInboundHandler extends DefaultSimpleChannelHandler<Object> {
}
