/*
 * Starts two Netty servers that share one boss and one worker event loop group. One is an MQTT
 * listener that decodes and encodes MQTT around a Spring-injected handler; the other serves the
 * length-framed JSON protocol, with idle detection in front of a single shared TcpMessageHandler.
 * start runs after Spring has injected the config and the MQTT handler.
 */
package com.bravara.iot.server.bootstrap;

import com.bravara.iot.common.bootstrap.SimpleHandlerLoader;
import com.bravara.iot.server.config.properties.NettyProperties;
import com.bravara.iot.server.handler.MqttChannelHandler;
import com.bravara.iot.server.handler.TcpMessageHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Server 启动器
 */
@Component
public class BrokerBootstrap {
    private final static Logger log = LoggerFactory.getLogger(BrokerBootstrap.class);

    @Resource
    private NettyProperties config;
    @Resource
    private MqttChannelHandler mqttChannelHandler;

    /**
     * Binds MQTT on netty.mqtt.host:port and the custom TCP protocol on netty.host:port, and
     * returns; the event loop threads keep serving both.
     */
    public void start() {
        // Sharing both groups means one set of threads serves both ports; a thread count of 0
        // makes Netty choose its default.
        EventLoopGroup bossGroup = new NioEventLoopGroup(config.getBossThread(), new DefaultThreadFactory("BOSS_"));
        EventLoopGroup workGroup = new NioEventLoopGroup(config.getWorkThread(), new DefaultThreadFactory("WORK_"));
        bind(bossGroup, workGroup, config.getMqtt().getHost(), config.getMqtt().getPort(), new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                // The single injected handler goes into every MQTT pipeline, which Netty allows
                // only for handlers marked sharable.
                ch.pipeline().addLast(new MqttDecoder(), MqttEncoder.INSTANCE, mqttChannelHandler);
            }
        });
        // Created once and added to every TCP channel, so all connections share this one instance.
        TcpMessageHandler tcpMessageHandler = new TcpMessageHandler();
        bind(bossGroup, workGroup, config.getHost(), config.getPort(), new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                // A fresh list for each channel, because the frame decoder and the codec keep
                // per-channel state.
                List<ChannelHandler> handlers = SimpleHandlerLoader.getTcpHandlers();
                // Fires READER_IDLE after one minute with no inbound frame; three in a row close
                // the channel in TcpMessageHandler.
                handlers.add(new IdleStateHandler(1, 0, 0, TimeUnit.MINUTES));
                handlers.add(tcpMessageHandler);
                // Order matters: inbound bytes pass framing, JSON decoding and the idle check
                // before reaching the handler, while outbound messages are encoded first and then
                // length-prefixed.
                handlers.forEach(handler -> ch.pipeline().addLast(handler));
            }
        });
    }

    private void bind(EventLoopGroup bossGroup, EventLoopGroup workGroup, String host, int port,
                      ChannelInitializer<SocketChannel> initializer) {
        // syncUninterruptibly waits for the bind and rethrows any failure, such as a port already
        // in use, so the log line runs only once the port is listening.
        new ServerBootstrap()
                .group(bossGroup, workGroup)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, config.getBacklog())
                .childOption(ChannelOption.SO_KEEPALIVE, config.isKeepalive())
                .childHandler(initializer)
                .bind(host, port).syncUninterruptibly();
        log.info("IoT server listening on [{}:{}]", host, port);
    }
}
