/*
 * Handles decoded packets on a shared Netty handler: a login packet registers the channel in
 * ChannelCache and is echoed back as a login response, while system and chat packets are acted on
 * only for channels already registered. A per-channel heartbeat-loss count is reset to zero by
 * every handled message, raised by each reader-idle event and removed on disconnect. The third
 * consecutive idle event without traffic closes the channel.
 */
package com.bravara.iot.server.handler;

import com.bravara.iot.common.handler.DefaultChannelInboundHandler;
import com.bravara.iot.common.model.custom.BaseMessage;
import com.bravara.iot.common.model.custom.LoginMessage;
import com.bravara.iot.common.model.custom.Message;
import com.bravara.iot.common.model.custom.MessageChannel;
import com.bravara.iot.common.model.custom.SystemMessage;
import com.bravara.iot.common.model.enums.MessageType;
import com.bravara.iot.server.cache.ChannelCache;
import com.google.common.collect.Maps;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@ChannelHandler.Sharable
public class TcpMessageHandler extends DefaultChannelInboundHandler {
    /**
     * Starts as null, so every update treats null as an empty map; each update copies the map,
     * changes the copy and swaps it in.
     */
    private static AtomicReference<Map<ChannelId, Integer>> lossCounters = new AtomicReference<>();

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Uses the same long-text channel id as the login registration, so a closed connection no
        // longer counts as logged in.
        ChannelCache.getInstance().remove(ctx.channel().id().asLongText());
        lossCounters.updateAndGet(map -> {
            Map<ChannelId, Integer> counters = map == null ? Maps.newHashMap() : Maps.newHashMap(map);
            counters.remove(ctx.channel().id());
            return counters;
        });
        super.channelInactive(ctx);
    }

    /**
     * The message must be a BaseMessage; its protocol byte chooses the branch, and a registered
     * channel sending any other protocol gets no reply.
     */
    public void handleMessage(ChannelHandlerContext ctx, Object msg) {
        // 收到消息，重置该通道的心跳丢失计数
        lossCounters.updateAndGet(map -> {
            Map<ChannelId, Integer> counters = map == null ? Maps.newHashMap() : Maps.newHashMap(map);
            counters.put(ctx.channel().id(), 0);
            return counters;
        });
        // 协议
        byte protocol = ((BaseMessage) msg).protocol();
        try {
            if (protocol == MessageType.LOGIN.getValue()) {
                LoginMessage loginMessage = (LoginMessage) msg;
                log.debug(">>> login username: {}", loginMessage.username());
                // 保存通道
                ChannelCache.getInstance().put(ctx.channel().id().asLongText(),
                        new MessageChannel().channel(ctx.channel()).username(loginMessage.username()));
                // The received login object is reused as the reply by changing its protocol to
                // LOGIN_RESPONSE.
                ctx.channel().writeAndFlush(loginMessage.protocol(MessageType.LOGIN_RESPONSE.getValue()));
            } else {
                // 校验通道
                MessageChannel messageChannel = ChannelCache.getInstance().get(ctx.channel().id().asLongText());
                // Non-login packets from a channel with no cache entry are only logged, never
                // processed.
                if (messageChannel != null) {
                    if (protocol == MessageType.SYSTEM.getValue()) {
                        ChannelCache.getInstance().push((SystemMessage) msg);
                    } else if (protocol == MessageType.MESSAGE.getValue()) {
                        ctx.channel().writeAndFlush(((Message) msg).protocol(MessageType.MESSAGE_RESPONSE.getValue()));
                    }
                } else {
                    log.debug("客户端未登录");
                }
            }
        } finally {
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == IdleState.READER_IDLE) {
                //启动服务器客户度空闲检测
                log.debug(">>> server reader idle");
                ChannelId channelId = ctx.channel().id();
                lossCounters.updateAndGet(map -> {
                    Map<ChannelId, Integer> counters = map == null ? Maps.newHashMap() : Maps.newHashMap(map);
                    counters.put(channelId, counters.getOrDefault(channelId, 0) + 1);
                    return counters;
                });
                //服务器该链接连续3次检测都末收到该客户度的心跳数据,那么就直接关闭掉该链接,直接释放资源
                if (lossCounters.get().get(channelId) > 2) {
                    log.debug(">>> closed channel id: {}", ctx.channel().id());
                    ChannelCache.getInstance().remove(ctx.channel().id().asLongText());
                    ctx.channel().close();
                }
            }
        } else {
            // Events other than idle-state events go to the parent handler.
            super.userEventTriggered(ctx, evt);
        }
    }
}
