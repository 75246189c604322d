/*
 * Turns BaseMessage objects into frame bodies and back: encode writes the protocol byte followed
 * by the message as JSON, and decode reads that byte, picks a class for it, and reads the
 * remaining bytes into that class. Each buffer must hold exactly one whole frame, so this codec
 * sits after the length-field frame decoder in the pipeline.
 */
package com.bravara.iot.common.codec;

import com.bravara.iot.common.json.JSONObjectMapper;
import com.bravara.iot.common.model.custom.BaseMessage;
import com.bravara.iot.common.model.custom.HeartMessage;
import com.bravara.iot.common.model.custom.LoginMessage;
import com.bravara.iot.common.model.custom.Message;
import com.bravara.iot.common.model.custom.SystemMessage;
import com.bravara.iot.common.model.enums.MessageType;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;
import io.netty.handler.codec.DecoderException;

import java.io.IOException;
import java.util.List;

/**
 * Title: 自定义协议编解码<br>
 * One frame is the protocol byte, then the message as JSON. The protocol byte picks the class the
 * JSON is read into.
 */
public class MessageCodec extends ByteToMessageCodec<BaseMessage> {
    private static final JSONObjectMapper MAPPER = new JSONObjectMapper();

    @Override
    protected void encode(ChannelHandlerContext ctx, BaseMessage msg, ByteBuf out) throws IOException {
        out.writeByte(msg.protocol());
        out.writeBytes(MAPPER.writeValueAsBytes(msg));
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws IOException {
        byte protocol = in.readByte();
        byte[] body = new byte[in.readableBytes()];
        in.readBytes(body);
        // Setting protocol after reading keeps the wire value. For example, a LOGIN_RESPONSE frame
        // read into LoginMessage, whose constructor sets LOGIN, ends up with LOGIN_RESPONSE.
        out.add(MAPPER.readValue(body, typeOf(protocol)).protocol(protocol));
    }

    private static Class<? extends BaseMessage> typeOf(byte protocol) {
        if (protocol == MessageType.LOGIN.getValue() || protocol == MessageType.LOGIN_RESPONSE.getValue()) {
            return LoginMessage.class;
        } else if (protocol == MessageType.MESSAGE.getValue() || protocol == MessageType.MESSAGE_RESPONSE.getValue()) {
            return Message.class;
        } else if (protocol == MessageType.SYSTEM.getValue()) {
            return SystemMessage.class;
        } else if (protocol == MessageType.HEART.getValue()) {
            return HeartMessage.class;
        }
        // An unknown byte fails decoding, and the exception goes on to the pipeline's
        // exceptionCaught.
        throw new DecoderException("unknown protocol: " + protocol);
    }
}
