/*
 * Handles decoded BaseMessage objects on the client channel by logging them according to their
 * protocol byte. It also turns the pipeline's writer-idle events into heartbeat messages, which
 * keeps traffic flowing while the connection is otherwise quiet.
 */
package com.bravara.iot.client.handler;

import com.bravara.iot.common.handler.DefaultSimpleChannelHandler;
import com.bravara.iot.common.model.custom.BaseMessage;
import com.bravara.iot.common.model.custom.HeartMessage;
import com.bravara.iot.common.model.custom.Message;
import com.bravara.iot.common.model.custom.SystemMessage;
import com.bravara.iot.common.model.enums.MessageType;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientMessageHandler extends DefaultSimpleChannelHandler<BaseMessage> {
    private static final Logger log = LoggerFactory.getLogger(ClientMessageHandler.class);

    @Override
    public void handleMessage(ChannelHandlerContext ctx, BaseMessage msg) {
        // The protocol byte chooses the branch, and the casts below depend on the decoder
        // producing SystemMessage and Message for those protocols; any other protocol is dropped
        // without logging.
        byte protocol = msg.protocol();
        if (protocol == MessageType.LOGIN_RESPONSE.getValue()) {
            log.debug(">>> login success");
        } else if (protocol == MessageType.SYSTEM.getValue()) {
            log.debug(">>> subscription: {}", ((SystemMessage) msg).content());
        } else if (protocol == MessageType.MESSAGE_RESPONSE.getValue()) {
            log.debug(">>> message: {}", ((Message) msg).content());
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == IdleState.WRITER_IDLE) {
                log.debug(">>> writer idle - [{}]", new Date());
                // ctx.writeAndFlush starts at this handler and moves toward the head, so the
                // heartbeat passes through the loader's handlers; the write also resets the
                // one-minute writer-idle timer.
                ctx.writeAndFlush(new HeartMessage());
            }
        }
    }
}
