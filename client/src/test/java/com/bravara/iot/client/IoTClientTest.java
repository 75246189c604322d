/*
 * Integration tests that run a password-protected mosquitto broker on loopback port 18830 and
 * start the IoTClient application against it. Each behaviour is checked through the broker's
 * verbose log, the captured console output or a mosquitto_sub watcher. Setup writes the password
 * file and the config, launches the broker, waits for its port and starts the watcher. Tests poll
 * with await because the client works on its own threads, and extra instances built by settings
 * use their own client ids.
 */
package com.bravara.iot.client;

import com.bravara.iot.common.bootstrap.SimpleHandlerLoader;
import com.bravara.iot.common.model.custom.LoginMessage;
import com.bravara.iot.common.model.custom.SystemMessage;
import com.bravara.iot.common.model.enums.MessageType;
import com.bravara.iot.common.model.enums.TermType;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client's jobs against a real MQTT broker, mosquitto, which these tests start on loopback;
 * mosquitto's verbose log shows what the client sent.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = IoTClient.class, properties = {
        "netty.mqtt.port=18830", "netty.mqtt.keep-alive-interval=1", "netty.port=18080"})
class IoTClientTest {
    // Holds the broker's stdout and stderr together. It is rewritten on each run and read again in
    // full by every brokerLogged call.
    private static final Path LOG = Paths.get("target/mosquitto.log");
    private static Process broker;
    // Collects the first two /topic/iot messages for scheduledServicePublishesWelcomeAndTime; it
    // is started once for the whole class.
    private static Process iotWatcher;

    @Resource
    private MqttClient mqttClient;

    @BeforeAll
    static void startBroker() throws Exception {
        Path passwords = Paths.get("target/mosquitto.passwd").toAbsolutePath();
        Files.deleteIfExists(passwords);
        // -c creates the file anew and -b takes the password on the command line; a non-zero exit
        // fails setup.
        assertEquals(0, new ProcessBuilder("mosquitto_passwd", "-b", "-c", passwords.toString(), "iot", "iot-secret")
                .start().waitFor());
        Path config = Paths.get("target/mosquitto.conf");
        Files.write(config, ("listener 18830 127.0.0.1\nallow_anonymous false\nuser root\n"
                + "password_file " + passwords + "\n").getBytes());
        broker = new ProcessBuilder("mosquitto", "-v", "-c", config.toString())
                .redirectErrorStream(true).redirectOutput(LOG.toFile()).start();
        // The port accepting a TCP connection marks the broker as ready, so the watcher below does
        // not race its start.
        await(() -> {
            try (Socket ignored = new Socket("127.0.0.1", 18830)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // -C 2 ends the process after two messages and -W 60 after 60 s, whichever comes first. -v
        // prints each topic before its payload.
        iotWatcher = mosquitto("mosquitto_sub", "-i", "iot-watcher", "-t", "/topic/iot", "-v", "-C", "2", "-W", "60");
    }

    @AfterAll
    static void stopBroker() {
        iotWatcher.destroy();
        broker.destroy();
    }

    static Process mosquitto(String command, String... args) throws IOException {
        // Every mosquitto command shares the same host, port and credentials. stderr is merged, so
        // the process output shows both streams.
        List<String> line = new ArrayList<>(Arrays.asList(command, "-h", "127.0.0.1", "-p", "18830", "-u", "iot", "-P", "iot-secret"));
        line.addAll(Arrays.asList(args));
        return new ProcessBuilder(line).redirectErrorStream(true).start();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 300 times with 100 ms sleeps, about 30 s. The condition is then checked
        // once more, so the assertion reports the timeout.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not met in 30 s");
    }

    static boolean brokerLogged(String text) {
        try {
            return new String(Files.readAllBytes(LOG)).contains(text);
        } catch (IOException e) {
            return false;
        }
    }

    static String[] settings(String clientId, String... more) {
        // Three fixed settings plus the extras. For example, settings("refused",
        // "--netty.mqtt.password=wrong") yields four arguments with the extra at index 3, and the
        // explicit client id keeps this instance apart from the test context's iot-client.
        String[] args = new String[more.length + 3];
        args[0] = "--netty.mqtt.port=18830";
        args[1] = "--netty.port=18080";
        args[2] = "--netty.mqtt.client-id=" + clientId;
        System.arraycopy(more, 0, args, 3, more.length);
        return args;
    }

    @Test
    void connectsWithItsOptionsAndSubscribesTheListenersTopics() throws Exception {
        // The connect line must show the username iot and a keep-alive of 1 s, the value set in
        // the test properties.
        await(() -> brokerLogged("as iot-client (p2, c0, k1, u'iot')"));
        await(() -> brokerLogged("Received SUBSCRIBE from iot-client") && brokerLogged("/topic/client/# (QoS 0)"));
    }

    @Test
    void listenerReceivesPublishedMessage(CapturedOutput output) throws Exception {
        // Waits for the subscription first, since a message published before it exists would not
        // reach the client.
        await(() -> brokerLogged("/topic/client/# (QoS 0)"));
        mosquitto("mosquitto_pub", "-i", "listener-pub", "-t", "/topic/client/anything", "-m", "hello listener").waitFor();
        await(() -> output.getOut().contains("payload: hello listener"));
        assertTrue(output.getOut().contains("topic: /topic/client/anything"));
    }

    @Test
    void scheduledServicePublishesWelcomeAndTime() throws Exception {
        assertTrue(iotWatcher.waitFor(60, TimeUnit.SECONDS));
        String seen = new String(iotWatcher.getInputStream().readAllBytes());
        // The time text is matched only by its fixed start, since the rest changes from run to
        // run.
        assertTrue(seen.contains("/topic/iot Welcome to IoT") && seen.contains("/topic/iot The time is 20"), seen);
        // The broker log must also show the client's own PUBLISH to /topic/iot at QoS 0 with the
        // retain flag set.
        await(() -> brokerLogged("Received PUBLISH from iot-client (d0, q0, r1, m0, '/topic/iot'"));
    }

    @Test
    void writerIdleSendsPingreq() throws Exception {
        // The test properties set a keep-alive of 1 s, so the writer-idle timer fires within
        // seconds of connecting.
        await(() -> brokerLogged("Received PINGREQ from iot-client"));
    }

    @Test
    void channelExceptionReachesListener(CapturedOutput output) throws Exception {
        // The channel field is private and has no getter, so it is read by reflection.
        Channel channel = (Channel) ReflectionTestUtils.getField(mqttClient, "channel");
        // Fired from the pipeline head, the exception reaches the handler's overridden
        // exceptionCaught and, through it, the message service.
        channel.pipeline().fireExceptionCaught(new IOException("broken pipe for the listener"));
        await(() -> output.getOut().contains(">>> failure") && output.getOut().contains("broken pipe for the listener"));
    }

    @Test
    void refusedConnectionIsLogged(CapturedOutput output) throws Exception {
        try (ConfigurableApplicationContext ignored = new SpringApplicationBuilder(IoTClient.class)
                .run(settings("refused", "--netty.mqtt.password=wrong"))) {
            // mosquitto refuses a wrong password as "not authorized"
            await(() -> output.getOut().contains("未授权连接"));
        }
    }

    @Test
    void closingSendsDisconnect() throws Exception {
        new SpringApplicationBuilder(IoTClient.class).run(settings("closing")).close();
        // mosquitto ends the connection cleanly only for a well-formed DISCONNECT
        await(() -> brokerLogged("Received DISCONNECT from closing") && brokerLogged("Client closing disconnected.\n"));
    }

    /**
     * The start logs in over the custom TCP protocol once the context is up, and the connection
     * stays open for what the server sends later.
     */
    @Test
    void startLogsInOverTcp(CapturedOutput output) throws Exception {
        // Blocking queues hand each login and its channel from the server's event loop to the test
        // thread.
        BlockingQueue<LoginMessage> logins = new LinkedBlockingQueue<>();
        BlockingQueue<Channel> accepted = new LinkedBlockingQueue<>();
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        SimpleHandlerLoader.getTcpHandlers().forEach(handler -> ch.pipeline().addLast(handler));
                        ch.pipeline().addLast(new SimpleChannelInboundHandler<LoginMessage>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, LoginMessage msg) {
                                logins.add(msg);
                                accepted.add(ctx.channel());
                                // Echoes the login back marked as LOGIN_RESPONSE; the test then
                                // expects the client to print a login success.
                                ctx.writeAndFlush(msg.protocol(MessageType.LOGIN_RESPONSE.getValue()));
                            }
                        });
                    }
                }).bind("127.0.0.1", 18080).sync().channel();
        try {
            // A daemon thread, so a main that keeps running does not hold the JVM open after the
            // test.
            Thread start = new Thread(() -> IoTClient.main(settings("main-client")));
            start.setDaemon(true);
            start.start();
            // If no login arrives within 30 s, poll returns null and the next line fails.
            LoginMessage login = logins.poll(30, TimeUnit.SECONDS);
            assertTrue(login.username().startsWith("guest-"));
            assertEquals(TermType.IOS.getValue(), login.type());
            await(() -> output.getOut().contains(">>> login success"));
            // longer than an event loop's two-second quiet period at shutdown
            Thread.sleep(3000);
            // Sent after the wait, so the client can print it only if the connection is still
            // open.
            accepted.take().writeAndFlush(new SystemMessage().content("later"));
            await(() -> output.getOut().contains(">>> subscription: later"));
        } finally {
            server.close();
            group.shutdownGracefully();
        }
    }
}
