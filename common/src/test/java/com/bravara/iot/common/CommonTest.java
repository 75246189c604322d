/*
 * Unit tests that need no server. They cover topic filter matching, byte copying that keeps the
 * reader index, MQTT CONNECT and DISCONNECT built by MessageRequest and read back by Netty's
 * MqttDecoder, and a round trip of custom messages through two pipelines from SimpleHandlerLoader.
 * Pairs of EmbeddedChannel carry the bytes: what one channel writes outbound is fed inbound to the
 * other.
 */
package com.bravara.iot.common;

import com.bravara.iot.common.bootstrap.SimpleHandlerLoader;
import com.bravara.iot.common.model.custom.HeartMessage;
import com.bravara.iot.common.model.custom.LoginMessage;
import com.bravara.iot.common.model.custom.Message;
import com.bravara.iot.common.model.enums.MessageType;
import com.bravara.iot.common.model.mqtt.MqttConnectOptions;
import com.bravara.iot.common.service.mqtt.MessageRequest;
import com.bravara.iot.common.util.MatchingKit;
import com.bravara.iot.common.util.ParserKit;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommonTest {
    @Test
    void topicFilters() {
        assertTrue(MatchingKit.ofTopic("a/+/c", "a/b/c"));
        // The + wildcard matches exactly one level, so it cannot cover the two levels b/d.
        assertFalse(MatchingKit.ofTopic("a/+/c", "a/b/d/c"));
        assertTrue(MatchingKit.ofTopic("a/#", "a/b/c"));
        // The # wildcard also matches the parent level on its own, so a/# accepts plain a.
        assertTrue(MatchingKit.ofTopic("a/#", "a"));
        assertTrue(MatchingKit.ofTopic("#", "a/b/c"));
        assertTrue(MatchingKit.ofTopic("a/b", "a/b"));
        // A filter without wildcards matches only a topic with the same levels, so longer, shorter
        // or differing topics all fail.
        assertFalse(MatchingKit.ofTopic("a/b", "a/b/c"));
        assertFalse(MatchingKit.ofTopic("a/b", "a"));
        assertFalse(MatchingKit.ofTopic("a/b", "a/c"));
    }

    @Test
    void copyLeavesBufferReadable() {
        ByteBuf buf = Unpooled.wrappedBuffer(new byte[]{1, 2, 3});
        // Reading one byte first moves the reader index to 1, so the copy must start there and
        // return {2, 3}.
        buf.readByte();
        assertArrayEquals(new byte[]{2, 3}, ParserKit.copyByteBuf(buf));
        // The copy leaves the reader index where it was: two bytes stay readable and the next read
        // still returns 2.
        assertEquals(2, buf.readableBytes());
        assertEquals(2, buf.readByte());
    }

    @Test
    void connectAndDisconnectAreDecodedByNetty() {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setClientId("c1");
        options.setUsername("user");
        options.setPassword("secret");
        // The client channel holds only the encoder, so MessageRequest's writes come out as raw
        // MQTT bytes.
        EmbeddedChannel client = new EmbeddedChannel(MqttEncoder.INSTANCE);
        MessageRequest.connect(client, options);
        MessageRequest.disconnect(client);
        EmbeddedChannel server = new EmbeddedChannel(new MqttDecoder());
        // Both buffers go in together, so the decoder must split them into a CONNECT and a
        // DISCONNECT using their own length fields.
        server.writeInbound(client.readOutbound(), client.readOutbound());

        MqttConnectMessage connect = server.readInbound();
        // decoderResult records a parse failure instead of throwing, so success is checked before
        // any field is read.
        assertTrue(connect.decoderResult().isSuccess(), String.valueOf(connect.decoderResult()));
        assertEquals(MqttQoS.AT_MOST_ONCE, connect.fixedHeader().qosLevel());
        assertEquals("c1", connect.payload().clientIdentifier());
        assertEquals("user", connect.payload().userName());
        assertEquals("secret", new String(connect.payload().passwordInBytes()));
        MqttMessage disconnect = server.readInbound();
        assertTrue(disconnect.decoderResult().isSuccess(), String.valueOf(disconnect.decoderResult()));
        assertEquals(MqttMessageType.DISCONNECT, disconnect.fixedHeader().messageType());

        // with no user name and password set, the connect carries neither
        MqttConnectOptions anonymous = new MqttConnectOptions();
        anonymous.setClientId("c2");
        MessageRequest.connect(client, anonymous);
        // The cast passes the buffer as a single vararg element; without it the generic return
        // type could be inferred as Object[] and the buffer taken as the array itself.
        server.writeInbound((Object) client.readOutbound());
        MqttConnectMessage anonymousConnect = server.readInbound();
        assertTrue(anonymousConnect.decoderResult().isSuccess(), String.valueOf(anonymousConnect.decoderResult()));
        assertFalse(anonymousConnect.variableHeader().hasUserName() || anonymousConnect.variableHeader().hasPassword());
    }

    @Test
    void tcpCodecRoundTripPicksClassByProtocol() {
        // Each channel gets its own handler list, because every call creates new instances and the
        // frame decoder keeps per-channel state.
        EmbeddedChannel sender = new EmbeddedChannel(SimpleHandlerLoader.getTcpHandlers().toArray(new ChannelHandler[0]));
        EmbeddedChannel receiver = new EmbeddedChannel(SimpleHandlerLoader.getTcpHandlers().toArray(new ChannelHandler[0]));
        // The response protocol values are set after construction to check that decoding keeps the
        // wire byte rather than the constructor's default.
        sender.writeOutbound(new LoginMessage().username("u").type(1).protocol(MessageType.LOGIN_RESPONSE.getValue()),
                new Message().content("c").protocol(MessageType.MESSAGE_RESPONSE.getValue()), new HeartMessage());
        // Feeds every outbound buffer to the receiver, however many the prepender and codec emit
        // per message.
        for (Object bytes; (bytes = sender.readOutbound()) != null; ) {
            receiver.writeInbound(bytes);
        }

        LoginMessage login = receiver.readInbound();
        assertEquals(MessageType.LOGIN_RESPONSE.getValue(), login.protocol());
        assertEquals("u", login.username());
        assertEquals(1, login.type());
        Message message = receiver.readInbound();
        assertEquals(MessageType.MESSAGE_RESPONSE.getValue(), message.protocol());
        assertEquals("c", message.content());
        // HeartMessage is sent with its default HEART byte and read back into the same class.
        assertEquals(MessageType.HEART.getValue(), ((HeartMessage) receiver.readInbound()).protocol());
    }
}
