/*
 * Binds the netty.* settings for host, ports, thread counts, socket backlog and keepalive, TLS
 * keystore and nested MQTT options. Lombok @Data generates the getters read by the configuration
 * class.
 */
package com.bravara.iot.client.config;

import com.bravara.iot.common.model.mqtt.MqttConnectOptions;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "netty")
public class NettyProperties {
    private boolean enable = false;

    private String host;
    private int port;

    private int wsPort;
    private int bossThread;
    /**
     * Initialised fields keep these defaults when their key is absent.
     */
    private int workThread = 4;
    private int backlog = 50;
    private boolean keepalive = true;

    private boolean ssl = false;
    private String keyStore;
    private String keyStorePassword;

    /**
     * Stays null unless some netty.mqtt key is set.
     */
    private MqttConnectOptions mqtt;
}
