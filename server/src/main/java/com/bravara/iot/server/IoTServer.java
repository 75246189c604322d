package com.bravara.iot.server;

import com.bravara.iot.common.config.annotation.EnableIgniteAutoConfiguration;
import com.bravara.iot.server.bootstrap.BrokerBootstrap;

import org.springframework.boot.Banner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

@EnableIgniteAutoConfiguration
@SpringBootApplication
public class IoTServer {
    public static void main(String[] args) {
        // Starts the Spring context with the Ignite node, then binds the MQTT and TCP ports.
        new SpringApplicationBuilder()
                .bannerMode(Banner.Mode.OFF)
                .sources(IoTServer.class)
                .run(args)
                .getBean(BrokerBootstrap.class).start();
    }
}
