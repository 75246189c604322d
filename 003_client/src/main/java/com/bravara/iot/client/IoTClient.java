package com.bravara.iot.client;

import org.springframework.boot.Banner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

@SpringBootApplication
public class IoTClient {
    public static void main(String[] args) {
        // Starts the Spring context with the startup banner turned off, using this class as
        // source.
        new SpringApplicationBuilder()
                .bannerMode(Banner.Mode.OFF)
                .sources(IoTClient.class)
                .run(args);
    }
}
