/*
 * Opens one TCP connection to the configured host and port and builds each channel's pipeline from
 * the shared handler list, followed by a one-minute write-idle timer and the message handler. Once
 * the channel is active it sends a login message, then blocks the calling thread until the channel
 * closes. Each call to connect creates its own event loop group and shuts it down in the finally
 * block, whether the connection closed normally or the wait was interrupted.
 */
package com.bravara.iot.client.bootstrap;

import com.bravara.iot.client.handler.ClientMessageHandler;
import com.bravara.iot.common.bootstrap.SimpleHandlerLoader;
import com.bravara.iot.common.config.properties.NettyProperties;
import com.bravara.iot.common.model.custom.LoginMessage;
import com.bravara.iot.common.model.enums.TermType;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Client 启动器
 */
@Component
public class ClientBootstrap {
    private final static Logger log = LoggerFactory.getLogger(ClientBootstrap.class);

    @Resource
    private NettyProperties config;

    public void connect() {
        // The worker thread count comes from configuration, and the threads are named with the
        // "CLIENT_" prefix.
        EventLoopGroup group = new NioEventLoopGroup(config.getWorkThread(), new DefaultThreadFactory("CLIENT_"));
        try {
            Bootstrap bootstrap = new Bootstrap()
                    .group(group)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // The list is fetched again for each new channel and must be mutable,
                            // because two handlers are appended to it; its handlers sit ahead of
                            // the idle timer and the message handler in the pipeline.
                            List<ChannelHandler> handlers = SimpleHandlerLoader.getTcpHandlers();
                            // The zeros turn off reader-idle and all-idle checks, so only
                            // WRITER_IDLE fires, after one minute without an outbound write;
                            // ClientMessageHandler answers that event with a heartbeat.
                            handlers.add(new IdleStateHandler(0, 1, 0, TimeUnit.MINUTES));
                            handlers.add(new ClientMessageHandler());
                            handlers.forEach(handler -> ch.pipeline().addLast(handler));
                        }
                    });
            // sync blocks until the connect attempt finishes and rethrows its failure; anything
            // other than InterruptedException is not caught here, but the finally block still
            // runs.
            ChannelFuture future = bootstrap.connect(config.getHost(), config.getPort()).sync();
            log.info("IoT client listening on port [{}]", config.getPort());

            future.awaitUninterruptibly(2000, TimeUnit.MILLISECONDS);
            if (future.channel().isActive()) {
                // The id is in 0..99; for example 42 gives id "42", token "token-42" and username
                // "guest-42", with the password sent as the MD5 hex digest of a fixed string.
                int id = new Random().nextInt(100);
                future.channel().writeAndFlush(new LoginMessage()
                        .id(Integer.toString(id))
                        .token("token-" + id)
                        .username("guest-" + id)
                        .password(DigestUtils.md5Hex("123456"))
                        .type(TermType.IOS.getValue()));
            }
            // Keeps the connection, and its heartbeat, until it closes.
            future.channel().closeFuture().sync();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            log.error("IoT client exception: {}", ex.getMessage());
        } finally {
            log.info("IoT client closing...");
            // Releases the event loop threads on every exit path from connect.
            group.shutdownGracefully();
        }
    }
}
