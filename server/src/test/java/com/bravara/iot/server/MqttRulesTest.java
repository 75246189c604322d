/*
 * Runs the MQTT handler chain in memory. Each Peer encodes client packets on one EmbeddedChannel
 * and pumps the bytes into a server EmbeddedChannel that holds a MqttDecoder, a MqttEncoder and
 * the injected MqttChannelHandler. A third channel decodes the server's answers. Every Peer in a
 * test uses that same handler instance, so one Peer's publish can be read from another Peer's
 * server channel. Tests assert both on the decoded answers and on the Ignite caches, which the
 * base class empties before each test. The last test drives TcpMessageHandler directly with
 * reader-idle events.
 */
package com.bravara.iot.server;

import com.bravara.iot.common.cache.SessionCache;
import com.bravara.iot.common.model.custom.LoginMessage;
import com.bravara.iot.common.model.enums.MessageType;
import com.bravara.iot.common.model.mqtt.MqttConnectOptions;
import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.model.mqtt.SubscribeMessage;
import com.bravara.iot.common.service.mqtt.MessageRequest;
import com.bravara.iot.common.service.mqtt.MessageResponse;
import com.bravara.iot.server.cache.ChannelCache;
import com.bravara.iot.server.cache.MessageCache;
import com.bravara.iot.server.cache.SubscribeCache;
import com.bravara.iot.server.handler.MqttChannelHandler;
import com.bravara.iot.server.handler.TcpMessageHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;
import io.netty.handler.timeout.IdleStateEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MQTT handler chain's rules, driven through MqttChannelHandler and the MQTT codec on
 * embedded channels, with the context's Ignite caches.
 */
class MqttRulesTest extends ServerTestBase {
    /**
     * The same instance goes into every Peer's server pipeline, so subscriptions and sessions made
     * by one Peer are seen by the others.
     */
    @Resource
    private MqttChannelHandler mqttChannelHandler;

    /**
     * A client whose packets, written by MessageRequest and MessageResponse, reach the server's
     * pipeline as bytes, and whose answers are read back through a MqttDecoder.
     */
    class Peer {
        /**
         * Encoder only: messages that MessageRequest writes here become ByteBufs in the outbound
         * queue, which send drains.
         */
        final EmbeddedChannel client = new EmbeddedChannel(MqttEncoder.INSTANCE);
        /**
         * Mirrors the real server pipeline: inbound bytes are decoded and handled, and the answers
         * are encoded back to bytes in the outbound queue.
         */
        final EmbeddedChannel server = new EmbeddedChannel(new MqttDecoder(), MqttEncoder.INSTANCE, mqttChannelHandler);
        final EmbeddedChannel reader = new EmbeddedChannel(new MqttDecoder());

        /**
         * Sends CONNECT with a will on /rules/will carrying "bye " plus the client id, but leaves
         * the CONNACK unread, so callers that expect a refusal or a session-present flag read it
         * themselves.
         */
        Peer(String clientId, String password, boolean cleanSession) {
            MqttConnectOptions options = new MqttConnectOptions();
            options.setClientId(clientId);
            options.setUsername("iot");
            options.setPassword(password);
            options.setCleanSession(cleanSession);
            options.setWillFlag(true);
            options.setWillTopic("/rules/will");
            options.setWillMessage("bye " + clientId);
            send(channel -> MessageRequest.connect(channel, options));
        }

        /**
         * Connects a clean-session client with the accepted password and consumes its CONNACK,
         * which must report acceptance and no stored session.
         */
        Peer(String clientId) {
            this(clientId, "iot-secret", true);
            MqttConnAckMessage connack = receive();
            assertEquals(MqttConnectReturnCode.CONNECTION_ACCEPTED, connack.variableHeader().connectReturnCode());
            assertFalse(connack.variableHeader().isSessionPresent());
        }

        void send(Consumer<Channel> request) {
            request.accept(client);
            // Every buffer the encoder produced is fed to the server, so a request that writes
            // several packets arrives whole.
            for (Object bytes; (bytes = client.readOutbound()) != null; ) {
                server.writeInbound(bytes);
            }
            // Runs work the handler scheduled on the channel's event loop, such as answers and
            // closes, before send returns; otherwise the following receive or isOpen check could
            // run too early.
            server.runPendingTasks();
        }

        <T extends MqttMessage> T receive() {
            // Drains all server output into reader but returns only the first decoded message;
            // later ones stay queued. For example, subscribe takes the SUBACK, and the retained
            // PUBLISH written right after it is returned by the next receive.
            for (Object bytes; (bytes = server.readOutbound()) != null; ) {
                reader.writeInbound(bytes);
            }
            T message = reader.readInbound();
            // A null message is allowed so tests can assert that nothing was sent; the message
            // lambda is only evaluated when the assertion fails, and that only happens with a
            // non-null message.
            assertTrue(message == null || message.decoderResult().isSuccess(), () -> String.valueOf(message.decoderResult()));
            return message;
        }

        void subscribe(String topic, MqttQoS qos) {
            // Uses message id 1, and the SUBACK must be the next message read.
            send(channel -> MessageRequest.subscribe(channel, Collections.singletonList(new MqttTopicSubscription(topic, qos)), 1));
            assertEquals(MqttMessageType.SUBACK, receive().fixedHeader().messageType());
        }
    }

    static int messageId(MqttMessage message) {
        // The cast holds only for packets whose variable header is a bare message id, such as
        // UNSUBACK.
        return ((MqttMessageIdVariableHeader) message.variableHeader()).messageId();
    }

    @Test
    void chainAnswersEachTypeAndDisconnectCleansSession() {
        Peer peer = new Peer("rules-peer");
        peer.send(channel -> MessageRequest.subscribe(channel, Arrays.asList(
                new MqttTopicSubscription("/r/a", MqttQoS.EXACTLY_ONCE),
                new MqttTopicSubscription("/r/b", MqttQoS.AT_MOST_ONCE),
                new MqttTopicSubscription("/r/c", MqttQoS.AT_LEAST_ONCE)), 5));
        MqttSubAckMessage suback = peer.receive();
        // Granted levels come back in request order, one per subscription, matching the requested
        // QoS 2, 0 and 1, and the SUBACK echoes id 5.
        assertEquals(Arrays.asList(2, 0, 1), suback.payload().grantedQoSLevels());
        assertEquals(5, suback.variableHeader().messageId());

        peer.send(channel -> MessageRequest.unsubscribe(channel, Collections.singletonList("/r/a"), 6));
        MqttMessage unsuback = peer.receive();
        assertEquals(MqttMessageType.UNSUBACK, unsuback.fixedHeader().messageType());
        assertEquals(6, messageId(unsuback));
        // igniteSubscribe is keyed by topic: unsubscribing /r/a removes that key and leaves /r/b
        // in place.
        assertFalse(igniteSubscribe.containsKey("/r/a"));
        assertTrue(igniteSubscribe.containsKey("/r/b"));

        peer.send(MessageRequest::pingreq);
        assertEquals(MqttMessageType.PINGRESP, peer.receive().fixedHeader().messageType());

        peer.send(MessageRequest::disconnect);
        // DISCONNECT closes the server channel, removes the client's session and drops its
        // remaining subscription /r/b.
        assertFalse(peer.server.isOpen());
        assertNull(SessionCache.getInstance().get("rules-peer"));
        assertFalse(igniteSubscribe.containsKey("/r/b"));
    }

    @Test
    void wrongPasswordIsRefusedAndClosed() {
        Peer peer = new Peer("rules-refused", "wrong", true);
        MqttConnAckMessage connack = peer.receive();
        // A wrong password gets this return code, no session flag, and the channel is closed.
        assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, connack.variableHeader().connectReturnCode());
        assertFalse(connack.variableHeader().isSessionPresent());
        assertFalse(peer.server.isOpen());
    }

    @Test
    void cleanSessionDropsWhatAPersistentOneKept() {
        Peer away = new Peer("rules-away", "iot-secret", false);
        assertFalse(((MqttConnAckMessage) away.receive()).variableHeader().isSessionPresent());
        away.subscribe("/rules/away", MqttQoS.AT_LEAST_ONCE);
        away.send(MessageRequest::disconnect);
        // A message is stored under the away client's id while it is disconnected, so the
        // persistent reconnect that follows finds a session and reports it present.
        MessageCache.getInstance(igniteMessage).put("rules-away", new SendMessage().id(3).payload(new byte[0]));
        Peer back = new Peer("rules-away", "iot-secret", false);
        assertTrue(((MqttConnAckMessage) back.receive()).variableHeader().isSessionPresent());
        back.send(MessageRequest::disconnect);

        // Reconnecting the same id with a clean session clears both the kept subscription and the
        // stored messages.
        new Peer("rules-away");
        assertFalse(igniteSubscribe.containsKey("/rules/away"));
        assertFalse(igniteMessage.containsKey("rules-away"));
    }

    /**
     * A subscribe gets the retained messages of its own topics only, and an empty retained
     * message clears the topic's.
     */
    @Test
    void retainedMessagesOfTheNewTopicsAndClearedByEmptyOne() {
        Peer peer = new Peer("rules-retain");
        // Retain flag set at QoS 0 before anyone subscribes, so the payload is kept only as the
        // topic's retained message.
        peer.send(channel -> MessageRequest.publish(channel, "/rules/kept", "kept", true, 0));
        peer.subscribe("/rules/kept", MqttQoS.AT_MOST_ONCE);
        assertEquals("kept", ((MqttPublishMessage) peer.receive()).payload().toString(StandardCharsets.UTF_8));
        peer.subscribe("/rules/other", MqttQoS.AT_MOST_ONCE);
        // Subscribing to another topic sends no retained message, so nothing follows the SUBACK.
        assertNull(peer.receive());

        // A retained publish with an empty payload deletes the topic's retained entry instead of
        // storing an empty one.
        peer.send(channel -> MessageRequest.publish(channel, "/rules/kept", "", true, 0));
        assertFalse(igniteRetained.containsKey("/rules/kept"));
    }

    /**
     * Threads add to one topic's and one client's entry, and take every other addition away again,
     * as the handlers and a session's clean-up do.
     */
    @Test
    void cachesKeepConcurrentChangesToOneEntry() throws Exception {
        // 200 tasks on 4 threads each add client c+n to one topic and message id n to one client
        // entry. Odd n then remove both again, the subscription by client id alone through the
        // common SubscribeCache. The 100 even n from 0 to 198 remain, so a lost update changes
        // either count.
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<?>> changes = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            int n = i;
            changes.add(threads.submit(() -> {
                SubscribeCache.getInstance(igniteSubscribe).put("/rules/busy", new SubscribeMessage().clientId("c" + n));
                MessageCache.getInstance(igniteMessage).put("rules-busy", new SendMessage().id(n).payload(new byte[0]));
                if (n % 2 == 1) {
                    com.bravara.iot.common.cache.SubscribeCache.getInstance(igniteSubscribe).remove("c" + n);
                    MessageCache.getInstance(igniteMessage).remove("rules-busy", n);
                }
            }));
        }
        for (Future<?> change : changes) {
            change.get();
        }
        threads.shutdown();
        assertEquals(100, igniteSubscribe.get("/rules/busy").size());
        assertEquals(100, igniteMessage.get("rules-busy").size());
    }

    /**
     * PUBREL carries only the id, which another client's stored message may share: the sender's
     * own message is the one delivered.
     */
    @Test
    void exactlyOnceDeliversOnPubrelAndClearsOnPubcomp() {
        // Preloads a message for another client that has the same id 9 and is already at the
        // PUBREL stage, so a PUBREL from the sender with id 9 must pick the sender's own message,
        // not this one.
        MessageCache.getInstance(igniteMessage).put("rules-other", new SendMessage().id(9).from("rules-elsewhere")
                .topic("/elsewhere").mqttQoS(MqttQoS.EXACTLY_ONCE).type(MqttMessageType.PUBREL).payload(new byte[0]));
        Peer subscriber = new Peer("rules-q2-reader");
        subscriber.subscribe("/q2/#", MqttQoS.EXACTLY_ONCE);
        Peer away = new Peer("rules-q2-away", "iot-secret", false);
        // Consumes the CONNACK of the persistent subscriber, which subscribes and then disconnects
        // so the message is stored for it.
        away.receive();
        away.subscribe("/q2/#", MqttQoS.EXACTLY_ONCE);
        away.send(MessageRequest::disconnect);
        Peer sender = new Peer("rules-q2-pub");

        // At QoS 2 the server answers PUBREC and holds the message; subscribers get nothing until
        // the PUBREL.
        sender.send(channel -> MessageRequest.publish(channel, new SendMessage().id(9).topic("/q2/x")
                .mqttQoS(MqttQoS.EXACTLY_ONCE).payload("twice".getBytes(StandardCharsets.UTF_8))));
        MqttMessage pubrec = sender.receive();
        assertEquals(MqttMessageType.PUBREC, pubrec.fixedHeader().messageType());
        assertNull(subscriber.receive());

        // The PUBREL releases the message: the subscriber gets it at QoS 2 and the sender gets
        // PUBCOMP.
        sender.send(channel -> MessageResponse.pubrel(channel, 9));
        MqttPublishMessage delivered = subscriber.receive();
        assertEquals("/q2/x", delivered.variableHeader().topicName());
        assertEquals(MqttQoS.EXACTLY_ONCE, delivered.fixedHeader().qosLevel());
        assertEquals(MqttMessageType.PUBCOMP, sender.receive().fixedHeader().messageType());
        // a repeated PUBREL, as a publisher sends it again after reconnecting, delivers nothing more
        sender.send(channel -> MessageResponse.pubrel(channel, 9));
        assertEquals(MqttMessageType.PUBCOMP, sender.receive().fixedHeader().messageType());
        assertNull(subscriber.receive());

        // The subscriber's PUBREC for id 9 makes the server send PUBREL and keep the message under
        // the subscriber's id until PUBCOMP removes it.
        subscriber.send(channel -> MessageResponse.puback(channel, MqttMessageType.PUBREC, MqttQoS.AT_MOST_ONCE, 9));
        MqttMessage pubrel = subscriber.receive();
        assertEquals(MqttMessageType.PUBREL, pubrel.fixedHeader().messageType());
        assertNotNull(MessageCache.getInstance(igniteMessage).get("rules-q2-reader", 9));
        subscriber.send(channel -> MessageResponse.pubcomp(channel, 9));
        assertNull(MessageCache.getInstance(igniteMessage).get("rules-q2-reader", 9));

        // a persistent subscriber that was away gets it when it is back
        Peer back = new Peer("rules-q2-away", "iot-secret", false);
        // The first message is the CONNACK, and the stored QoS 2 message follows it.
        back.receive();
        assertEquals("twice", ((MqttPublishMessage) back.receive()).payload().toString(StandardCharsets.UTF_8));
    }

    @Test
    void keepAliveTimeoutClosesAndPublishesWill() {
        Peer watcher = new Peer("rules-watcher");
        // The watcher subscribes to the will topic that every Peer sets in its CONNECT.
        watcher.subscribe("/rules/will", MqttQoS.AT_MOST_ONCE);
        Peer idle = new Peer("rules-idle");

        // Firing the all-idle event takes the handler's keep-alive timeout path; pending tasks
        // then run the close and the will publish.
        idle.server.pipeline().fireUserEventTriggered(IdleStateEvent.ALL_IDLE_STATE_EVENT);
        idle.server.runPendingTasks();
        assertFalse(idle.server.isOpen());
        MqttPublishMessage will = watcher.receive();
        assertEquals("/rules/will", will.variableHeader().topicName());
        // The will carries the topic and payload that the Peer constructor set for this client.
        assertEquals("bye rules-idle", will.payload().toString(StandardCharsets.UTF_8));
    }

    @Test
    void tcpChannelClosesAfterThreeReaderIdlePeriods() {
        // No codec here: LoginMessage objects go in and come out as they are, and a login
        // registers the channel in ChannelCache under its long id text.
        EmbeddedChannel channel = new EmbeddedChannel(new TcpMessageHandler());
        channel.writeInbound(new LoginMessage().username("idle"));
        assertEquals(MessageType.LOGIN_RESPONSE.getValue(), ((LoginMessage) channel.readOutbound()).protocol());
        String id = channel.id().asLongText();
        assertNotNull(ChannelCache.getInstance().get(id));

        // Two reader-idle events leave the channel open; the third closes it and removes it from
        // ChannelCache.
        channel.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);
        channel.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);
        assertTrue(channel.isOpen());
        channel.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);
        assertFalse(channel.isOpen());
        assertNull(ChannelCache.getInstance().get(id));
        // Reads the handler's private static lossCounters to check that the closed channel left no
        // idle count behind.
        AtomicReference<Map<ChannelId, Integer>> lossCounters = (AtomicReference<Map<ChannelId, Integer>>)
                ReflectionTestUtils.getField(TcpMessageHandler.class, "lossCounters");
        assertFalse(lossCounters.get().containsKey(channel.id()));
    }
}
