/*
 * Netty entry point for decoded MQTT packets. Each packet goes, with its channel, to
 * MqttHandlerChain by its fixed-header message type. The handler also closes connections whose
 * idle timer, installed by ConnectHandler, fires. When a connection ends while it still owns its
 * client's session, it publishes that session's will through PushService. Being sharable, one bean
 * sits in every MQTT pipeline, so it keeps no per-connection state.
 */
package com.bravara.iot.server.handler;

import com.bravara.iot.common.Constants;
import com.bravara.iot.common.cache.SessionCache;
import com.bravara.iot.common.handler.DefaultSimpleChannelHandler;
import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.model.mqtt.SessionStore;
import com.bravara.iot.server.service.PushService;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.timeout.IdleStateEvent;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Hands each MQTT message to the handler chain; one instance serves every MQTT channel.
 */
@Slf4j
@Component
@ChannelHandler.Sharable
public class MqttChannelHandler extends DefaultSimpleChannelHandler<MqttMessage> {
    @Resource
    private PushService pushService;

    @Override
    public void handleMessage(ChannelHandlerContext ctx, MqttMessage msg) {
        MqttHandlerChain.getHandler().proceed(msg.fixedHeader().messageType(), ctx.channel(), msg);
    }

    /**
     * 超过保活时间未收到报文，关闭连接
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // The event comes from the IdleStateHandler that ConnectHandler adds when keep-alive is
        // above zero; other user events go on down the pipeline unchanged.
        if (evt instanceof IdleStateEvent) {
            log.debug(">>> keep alive timeout, close channel id: {}", ctx.channel().id());
            ctx.channel().close();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    /**
     * 连接断开而会话仍属于该连接（未收到 DISCONNECT），发布遗嘱消息
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        String clientId = ctx.channel().attr(Constants.KEY_CLIENT_ID).get();
        // The client id attribute is set only once a CONNECT passes both of ConnectHandler's
        // checks, so a connection that was refused or dropped earlier has no session to look up.
        SessionStore session = clientId == null ? null : SessionCache.getInstance().get(clientId);
        // Comparing channels keeps a connection already replaced by a newer one with the same
        // client id from publishing a will. A session removed from SessionCache before the close,
        // as DisconnectHandler's non-clean branch does, also yields no will.
        if (session != null && session.channel() == ctx.channel() && session.willMessage() != null) {
            log.debug(">>> publish will message of the {}", clientId);
            pushService.internalSend(SendMessage.newInstance(session.willMessage()));
        }
        super.channelInactive(ctx);
    }
}
