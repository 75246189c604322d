/*
 * An MQTT client over Netty. connect builds one event-loop group and a pipeline of MQTT decoder,
 * encoder, writer-idle timer and the project's channel handler, then dials the broker until it
 * succeeds or runs out of attempts. The IMqttMessage given to messageService is used by that
 * handler and by close, so it must be set before connect. subscribe and publish write to the
 * channel that a successful connect stores, and close sends DISCONNECT through the message service
 * before closing that channel and shutting down the group.
 */
package com.bravara.iot.client;

import com.bravara.iot.client.handler.DefaultMqttChannelHandler;
import com.bravara.iot.client.service.IMqttMessage;
import com.bravara.iot.common.config.properties.NettyProperties;
import com.bravara.iot.common.model.mqtt.MqttConnectOptions;
import com.bravara.iot.common.model.mqtt.SubscribeMessage;
import com.bravara.iot.common.service.MqttConsumer;
import com.bravara.iot.common.service.mqtt.MessageRequest;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQTT 客户端
 * Publishes at QoS 0. Spring calls close on shutdown, which sends DISCONNECT.
 */
public class MqttClient implements MqttConsumer {
    private static final Logger log = LoggerFactory.getLogger(MqttClient.class);

    /**
     * Also sends the DISCONNECT in close. The pipeline reads this field when each channel is
     * initialized, during connect, not when the client is built.
     */
    private IMqttMessage messageService;
    private EventLoopGroup group;
    /**
     * Null until a connect attempt succeeds; subscribe and publish write straight to it.
     */
    private Channel channel;

    public MqttClient messageService(IMqttMessage messageService) {
        this.messageService = messageService;
        return this;
    }

    /**
     * Connects to netty.mqtt.host:port; DefaultMqttChannelHandler sends CONNECT once the socket is
     * up. A failed attempt is retried every retryInterval seconds, up to retryMaxAttempts tries.
     */
    public void connect(NettyProperties properties) {
        MqttConnectOptions options = properties.getMqtt();
        group = new NioEventLoopGroup(properties.getWorkThread(), new DefaultThreadFactory("MQTT_"));
        // The connect-timeout option is in milliseconds while options.getTimeout() is in seconds,
        // so a timeout of 10 becomes 10000 ms.
        Bootstrap bootstrap = new Bootstrap()
                .group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, options.getTimeout() * 1000)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new MqttDecoder(), MqttEncoder.INSTANCE,
                                // 写空闲时发送心跳 PINGREQ
                                new IdleStateHandler(0, options.getKeepAliveInterval(), 0),
                                new DefaultMqttChannelHandler(options, messageService) {
                                    @Override
                                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                                        // Channel errors go to the message service instead of the
                                        // handler's default exceptionCaught.
                                        messageService.exceptionCaught(cause);
                                    }
                                });
                    }
                });
        // The loop header has no bound: the loop ends by returning on success or by throwing once
        // attempt reaches retryMaxAttempts. With 3 attempts and a 5 s interval, attempts 1 and 2
        // each wait 5 s and a third failure throws; a limit of 0 or 1 throws on the first failure.
        for (int attempt = 1; ; attempt++) {
            ChannelFuture future = bootstrap.connect(options.getHost(), options.getPort()).awaitUninterruptibly();
            if (future.isSuccess()) {
                channel = future.channel();
                log.info("MQTT client connected to [{}:{}]", options.getHost(), options.getPort());
                return;
            }
            if (attempt >= options.getRetryMaxAttempts()) {
                // The group is released before throwing, and the last attempt's failure is kept as
                // the cause.
                group.shutdownGracefully();
                throw new IllegalStateException("MQTT client can't connect to " + options.getHost() + ":" + options.getPort(), future.cause());
            }
            log.warn("MQTT client connect attempt {} failed: {}", attempt, future.cause().getMessage());
            try {
                TimeUnit.SECONDS.sleep(options.getRetryInterval());
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void subscribe(SubscribeMessage... messages) {
        // All given topics go into a single SUBSCRIBE under one packet id from the shared
        // generator. Each QoS int goes through MqttQoS.valueOf, which rejects values outside 0 to
        // 2.
        MessageRequest.subscribe(channel, Arrays.stream(messages)
                .map(message -> new MqttTopicSubscription(message.topicName(), MqttQoS.valueOf(message.mqttQoS())))
                .collect(Collectors.toList()), MessageRequest.idGenerator.nextId());
    }

    @Override
    public void publish(String topic, String message, boolean retained) {
        MessageRequest.publish(channel, topic, message, retained, MqttQoS.AT_MOST_ONCE.value());
    }

    /**
     * 断开连接
     */
    public void close() {
        // Skipped when connect never succeeded. DISCONNECT goes out before the close so it still
        // leaves on the open channel, and syncUninterruptibly waits until the close has finished.
        if (channel != null) {
            messageService.disconnect(channel);
            channel.close().syncUninterruptibly();
        }
        if (group != null) {
            group.shutdownGracefully();
        }
    }
}
