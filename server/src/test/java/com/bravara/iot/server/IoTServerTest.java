/*
 * Integration tests that start the broker and drive it on port 16090 with the mosquitto_pub and
 * mosquitto_sub command-line clients, and on port 16080 with Netty clients of the custom TCP
 * protocol. They cover authentication, QoS handshakes, retained and persistent delivery, wills,
 * Elasticsearch spans and delivery across a second cluster node. Helpers build mosquitto command
 * lines with the test credentials, run them to the end or keep them running as subscribers, and
 * read their merged output. Timing rests on await conditions over shared state such as
 * SubscribeCache and MessageCache.
 */
package com.bravara.iot.server;

import com.bravara.iot.common.bootstrap.SimpleHandlerLoader;
import com.bravara.iot.common.model.custom.BaseMessage;
import com.bravara.iot.common.model.custom.LoginMessage;
import com.bravara.iot.common.model.custom.Message;
import com.bravara.iot.common.model.custom.SystemMessage;
import com.bravara.iot.common.model.enums.MessageType;
import com.bravara.iot.server.bootstrap.BrokerBootstrap;
import com.bravara.iot.server.cache.MessageCache;
import com.bravara.iot.server.cache.SubscribeCache;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.ignite.Ignite;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server's jobs against real MQTT peers (mosquitto_pub and mosquitto_sub) and a TCP client of
 * the custom protocol, on the ports BrokerBootstrap binds.
 */
class IoTServerTest extends ServerTestBase {
    /**
     * A single event-loop thread serves every TCP client the tests open; it is shut down once
     * after all tests.
     */
    private static final NioEventLoopGroup TCP_CLIENTS = new NioEventLoopGroup(1);

    @Resource
    private TransportClient transportClient;
    @Resource
    private String spanIndexName;
    @Resource(name = "igniteCache")
    private Ignite ignite;

    /**
     * Static and run once per class, so every test shares one running broker and whatever state
     * earlier tests leave in its caches. That is why each test uses its own client ids and topics.
     */
    @BeforeAll
    static void bind(@Autowired BrokerBootstrap bootstrap, @Autowired TransportClient client) throws InterruptedException {
        bootstrap.start();
        // the stand-in starts once this class is loaded, after the context's client
        await(() -> !client.connectedNodes().isEmpty());
    }

    @AfterAll
    static void closeTcpClients() {
        TCP_CLIENTS.shutdownGracefully();
    }

    static Process mosquitto(int port, String command, String... args) throws Exception {
        List<String> line = new ArrayList<>(Arrays.asList(command, "-h", "127.0.0.1", "-p", String.valueOf(port)));
        line.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so refusal messages and the -d debug
        // lines land in the one stream the assertions read.
        return new ProcessBuilder(line).redirectErrorStream(true).start();
    }

    /**
     * Runs mosquitto_pub or mosquitto_sub to its end and returns what it printed.
     */
    static String run(String command, String... args) throws Exception {
        // Always targets the first node's MQTT port. The 30 s wait is asserted, so a client that
        // hangs fails the test instead of stalling it.
        Process process = mosquitto(16090, command, args);
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), command + " did not end");
        return new String(process.getInputStream().readAllBytes());
    }

    static String[] login(String clientId, String... args) {
        // Prepends the client id and the credentials the connect test shows being accepted;
        // login("a", "-t", "/x") gives -i a -u iot -P iot-secret -t /x.
        List<String> line = new ArrayList<>(Arrays.asList("-i", clientId, "-u", "iot", "-P", "iot-secret"));
        line.addAll(Arrays.asList(args));
        return line.toArray(new String[0]);
    }

    /**
     * Starts mosquitto_sub and returns once the server holds its subscription.
     */
    Process subscriber(int port, String clientId, String... args) throws Exception {
        Process process = mosquitto(port, "mosquitto_sub", login(clientId, args));
        // Waiting until SubscribeCache lists the client id ensures its SUBSCRIBE was processed, so
        // a publish sent right after cannot miss this subscriber.
        await(() -> !SubscribeCache.getInstance(igniteSubscribe).findByClientId(clientId).isEmpty());
        return process;
    }

    /**
     * What the subscriber printed until it ended, or until it was stopped after 30 s.
     */
    static String output(Process process) throws Exception {
        // A subscriber still running after 30 s is destroyed. What it printed so far is still
        // returned, and the caller's assertions decide whether that fails.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroy();
        }
        return new String(process.getInputStream().readAllBytes());
    }

    @Test
    void connectChecksClientIdAndCredentials() throws Exception {
        // With -d, mosquitto_pub prints the CONNACK return code, 0 meaning accepted.
        assertTrue(run("mosquitto_pub", login("c-ok", "-d", "-t", "/c", "-m", "x")).contains("received CONNACK (0)"));
        // A wrong password and no credentials at all end in the same refusal, matching
        // ConnectHandler's single check for missing flags or failed authorization.
        assertTrue(run("mosquitto_pub", "-i", "c-bad", "-u", "iot", "-P", "wrong", "-t", "/c", "-m", "x")
                .contains("bad user name or password"));
        assertTrue(run("mosquitto_pub", "-i", "c-anonymous", "-t", "/c", "-m", "x").contains("bad user name or password"));
        // No -i is given, and the expected refusal is the one ConnectHandler sends for an empty
        // client id. That check comes before the credentials, which here are valid.
        assertTrue(run("mosquitto_pub", "-u", "iot", "-P", "iot-secret", "-t", "/c", "-m", "x").contains("identifier rejected"));
    }

    @Test
    void publishReachesMatchingSubscribersAtEachQos() throws Exception {
        // -c keeps a persistent session and -q 2 asks QoS 2 for both filters. -C 3 ends the
        // process after the three expected messages. The filters cover /qos/a/x through +, and
        // both /qos2/b/c and /qos2 through #.
        Process sub = subscriber(16090, "qos-sub", "-c", "-q", "2", "-d", "-v", "-C", "3", "-t", "/qos/+/x", "-t", "/qos2/#");
        // A QoS 0 publish has no acknowledgement to check; only the subscriber's output shows it
        // arrived.
        run("mosquitto_pub", login("qos-pub", "-t", "/qos/a/x", "-m", "zero", "-q", "0"));
        assertTrue(run("mosquitto_pub", login("qos-pub", "-d", "-t", "/qos2/b/c", "-m", "one", "-q", "1"))
                .contains("received PUBACK"));
        // the subscriber's PUBACK clears what was stored for it
        await(() -> MessageCache.getInstance(igniteMessage).findByClientId("qos-sub").isEmpty());
        // The wait for the QoS 1 entry to clear comes first, so the emptiness checked at the end
        // can only come from the QoS 2 exchange. The -d output must show both halves of the
        // publisher's QoS 2 handshake, PUBREC and then PUBCOMP.
        String exactlyOnce = run("mosquitto_pub", login("qos-pub", "-d", "-t", "/qos2", "-m", "two", "-q", "2"));
        assertTrue(exactlyOnce.contains("received PUBREC") && exactlyOnce.contains("received PUBCOMP"), exactlyOnce);

        String received = output(sub);
        // -v prints topic and payload separated by a space, so each expected line names the topic
        // it was published on.
        assertTrue(received.contains("/qos/a/x zero") && received.contains("/qos2/b/c one") && received.contains("/qos2 two"), received);
        // The subscriber side must show its own PUBACK for the QoS 1 message and the broker's
        // PUBREL for the QoS 2 one.
        assertTrue(received.contains("sending PUBACK") && received.contains("received PUBREL"), received);
        // and so does its PUBCOMP
        await(() -> MessageCache.getInstance(igniteMessage).findByClientId("qos-sub").isEmpty());
    }

    @Test
    void retainedMessageReachesLaterSubscriber() throws Exception {
        // a client already subscribed gets the live copy only: it ends at a second copy or after 10 s
        Process subscribed = subscriber(16090, "ret-stay", "-t", "/retained", "-v", "-C", "2", "-W", "10");
        // Published with -r at QoS 1 after ret-stay subscribed, so ret-stay sees it live and
        // RetainedCache keeps it under /retained.
        run("mosquitto_pub", login("ret-pub", "-t", "/retained", "-m", "kept", "-r", "-q", "1"));
        // ret-sub subscribes only after the publish and gets the kept copy through
        // SubscribeHandler's retained lookup, ending at that one message.
        assertTrue(run("mosquitto_sub", login("ret-sub", "-t", "/retained", "-v", "-C", "1", "-W", "10"))
                .contains("/retained kept"));
        // split with limit -1 keeps trailing empty parts, so one occurrence gives two parts and 2
        // - 1 = 1. A retained copy also sent to ret-stay would make it 2.
        assertEquals(1, output(subscribed).split("/retained kept", -1).length - 1);
    }

    @Test
    void persistentSessionGetsWhatWasPublishedMeanwhile() throws Exception {
        // -c with -E subscribes in a persistent session and exits once the subscription is
        // acknowledged, leaving the subscription stored while the client is away.
        run("mosquitto_sub", login("away", "-c", "-q", "1", "-t", "/away", "-E"));
        // At QoS 1 the message is stored in MessageCache for the absent subscriber, while
        // PushService finds no session to push to.
        run("mosquitto_pub", login("away-pub", "-t", "/away", "-m", "while away", "-q", "1"));
        // Reconnecting with the same id and -c makes ConnectHandler resend the stored PUBLISH,
        // which -C 1 waits up to 10 s for.
        assertTrue(run("mosquitto_sub", login("away", "-c", "-q", "1", "-t", "/away", "-v", "-C", "1", "-W", "10"))
                .contains("/away while away"));
    }

    @Test
    void willIsPublishedWhenClientGoesAwayWithoutDisconnect() throws Exception {
        // -C 1 with -W 20 ends the watcher at the first will, or after 20 s without one.
        Process watcher = subscriber(16090, "will-watch", "-q", "1", "-t", "/will/#", "-v", "-C", "1", "-W", "20");
        // Going through subscriber() waits until the dying client's CONNECT and SUBSCRIBE were
        // processed, so its will is stored before the process is killed.
        Process dying = subscriber(16090, "dying", "-t", "/dying", "--will-topic", "/will/dying", "--will-payload", "gone",
                "--will-qos", "1");
        // A forced kill sends no DISCONNECT, so the server only sees the connection close, and
        // MqttChannelHandler publishes the stored will.
        dying.destroyForcibly();
        String received = output(watcher);
        // a QoS 1 will with a valid packet id: the watcher takes it and ends normally
        assertTrue(received.contains("/will/dying gone"), received);
        assertEquals(0, watcher.exitValue(), received);
    }

    @Test
    void publishIsStoredAsSpanPerSubscriberButTheSender() throws Exception {
        // span-pub first gets a persistent /span subscription of its own, through a mosquitto_sub
        // that exits once subscribed.
        run("mosquitto_sub", login("span-pub", "-c", "-t", "/span", "-E"));
        Process sub = subscriber(16090, "span-sub", "-t", "/span", "-C", "1", "-W", "20");
        // A nanoTime suffix keeps the payload unique, so spans left in the index by earlier runs
        // cannot match the search.
        String payload = "stored at " + System.nanoTime();
        run("mosquitto_pub", login("span-pub", "-t", "/span", "-m", payload));
        // Waiting for delivery is enough, because PublishHandler indexes spans synchronously
        // before it pushes. The documents therefore exist once the subscriber has the message.
        output(sub);

        // A refresh makes the new documents searchable without waiting for the index's periodic
        // refresh.
        transportClient.admin().indices().prepareRefresh(spanIndexName).get();
        // The term query matches the exact payload through the keyword sub-field that
        // Elasticsearch's dynamic mapping adds to string fields.
        SearchResponse response = transportClient.prepareSearch(spanIndexName)
                .setQuery(QueryBuilders.termQuery("payload.keyword", payload)).get();
        // Exactly one span is expected, addressed to span-sub, with the sender and topic of the
        // publish.
        assertEquals(1, response.getHits().getHits().length);
        Map<String, Object> span = response.getHits().getAt(0).getSourceAsMap();
        assertEquals("span-pub", span.get("from"));
        assertEquals("span-sub", span.get("to"));
        assertEquals("/span", span.get("topic"));
    }

    static BlockingQueue<BaseMessage> tcpClient(List<Channel> channels) throws InterruptedException {
        BlockingQueue<BaseMessage> received = new LinkedBlockingQueue<>();
        // Each client's pipeline holds the shared TCP handlers followed by a handler that queues
        // every BaseMessage reaching it. sync() blocks until the connection is made, and the
        // channel goes into the caller's list for writing and closing.
        channels.add(new Bootstrap().group(TCP_CLIENTS).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        SimpleHandlerLoader.getTcpHandlers().forEach(handler -> ch.pipeline().addLast(handler));
                        ch.pipeline().addLast(new SimpleChannelInboundHandler<BaseMessage>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, BaseMessage msg) {
                                received.add(msg);
                            }
                        });
                    }
                }).connect("127.0.0.1", 16080).sync().channel());
        // The queue is filled from the event-loop thread, so tests read it with poll and a
        // timeout.
        return received;
    }

    @Test
    void customTcpProtocol() throws Exception {
        List<Channel> channels = new ArrayList<>();
        BlockingQueue<BaseMessage> first = tcpClient(channels);
        BlockingQueue<BaseMessage> second = tcpClient(channels);
        BlockingQueue<BaseMessage> stranger = tcpClient(channels);

        // The login response must echo the token the client sent.
        channels.get(0).writeAndFlush(new LoginMessage().username("first").token("t1"));
        LoginMessage loggedIn = (LoginMessage) first.poll(10, TimeUnit.SECONDS);
        assertEquals(MessageType.LOGIN_RESPONSE.getValue(), loggedIn.protocol());
        assertEquals("t1", loggedIn.token());
        // second logs in without a token and still gets a login response.
        channels.get(1).writeAndFlush(new LoginMessage().username("second"));
        assertEquals(MessageType.LOGIN_RESPONSE.getValue(), second.poll(10, TimeUnit.SECONDS).protocol());

        // A logged-in client's Message comes back as a MESSAGE_RESPONSE with the same content.
        channels.get(0).writeAndFlush(new Message().content("hello"));
        Message answer = (Message) first.poll(10, TimeUnit.SECONDS);
        assertEquals(MessageType.MESSAGE_RESPONSE.getValue(), answer.protocol());
        assertEquals("hello", answer.content());

        // stranger never logs in. Its message must draw no reply, and the SystemMessage from
        // second must reach both logged-in clients but not stranger, shown by an empty 500 ms
        // poll.
        channels.get(2).writeAndFlush(new Message().content("not logged in"));
        channels.get(1).writeAndFlush(new SystemMessage().content("to all"));
        assertEquals("to all", ((SystemMessage) first.poll(10, TimeUnit.SECONDS)).content());
        assertEquals("to all", ((SystemMessage) second.poll(10, TimeUnit.SECONDS)).content());
        assertNull(stranger.poll(500, TimeUnit.MILLISECONDS));
        channels.forEach(Channel::close);
    }

    /**
     * A second node, started by the start class in its own JVM, joins the Ignite cluster: what is
     * published on this node reaches a subscriber of the other, and one of this node too.
     */
    @Test
    void clusterDeliversAcrossNodes() throws Exception {
        List<String> line = new ArrayList<>();
        // The second node runs with this JVM's executable, input arguments and class path, so it
        // loads the same code and settings; orElseThrow fails the test if the executable path is
        // unknown.
        line.add(ProcessHandle.current().info().command().orElseThrow());
        line.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        // The overrides give the second node its own TCP and MQTT ports, 16081 and 16091, its own
        // broker name under spring.data.ignite.broker.name, and an explicit Elasticsearch node.
        line.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), IoTServer.class.getName(),
                "--netty.port=16081", "--netty.mqtt.port=16091", "--spring.data.ignite.broker.name=iot-broker-2",
                "--spring.data.elasticsearch.cluster-nodes=127.0.0.1:19300"));
        // Output goes to target/second-node.log rather than an unread pipe, which could fill and
        // block the node.
        Process node = new ProcessBuilder(line).redirectErrorStream(true)
                .redirectOutput(new File("target/second-node.log")).start();
        try {
            // Once a socket to 16091 opens, the second node has bound its MQTT port and can take a
            // subscriber.
            await(() -> {
                try (Socket ignored = new Socket("127.0.0.1", 16091)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            // The await inside subscriber() reads SubscribeCache on this node, so for far-sub it
            // succeeds only once the subscription recorded by the second node is visible here
            // through the Ignite cache.
            Process sub = subscriber(16091, "far-sub", "-t", "/far", "-v", "-C", "1", "-W", "20");
            Process near = subscriber(16090, "near-sub", "-t", "/far", "-v", "-C", "1", "-W", "20");
            // Published on this node: PushService pushes to near-sub locally and sends the message
            // over Ignite messaging, where the second node's listener pushes it to far-sub.
            run("mosquitto_pub", login("near-pub", "-t", "/far", "-m", "across"));
            assertTrue(output(sub).contains("/far across"));
            assertTrue(output(near).contains("/far across"));
        } finally {
            // Stopping the node, then waiting until this node sees no remote Ignite nodes, returns
            // the cluster to the single node the other tests share.
            node.destroy();
            node.waitFor(60, TimeUnit.SECONDS);
            await(() -> ignite.cluster().forRemotes().nodes().isEmpty());
        }
    }
}
