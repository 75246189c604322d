package com.bravara.iot.client;

import com.bravara.iot.client.bootstrap.ClientBootstrap;
import com.bravara.iot.common.config.properties.NettyProperties;

import org.springframework.boot.Banner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@SpringBootApplication
@EnableConfigurationProperties(NettyProperties.class)
public class IoTClient {
    public static void main(String[] args) {
        // Starts the Spring context with the startup banner turned off, using this class as
        // source, then logs in over the custom TCP protocol.
        new SpringApplicationBuilder()
                .bannerMode(Banner.Mode.OFF)
                .sources(IoTClient.class)
                .run(args)
                .getBean(ClientBootstrap.class).connect();
    }
}
