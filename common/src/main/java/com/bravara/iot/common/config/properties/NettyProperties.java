/*
 * Binds Spring Boot properties under the netty prefix into one bean that holds the server host,
 * the TCP and WebSocket ports, the boss and worker thread counts, the accept backlog, and the
 * keepalive and SSL switches. Fields missing from the config keep their declared defaults: backlog
 * 50, keepalive true and ssl false.
 */
package com.bravara.iot.common.config.properties;

import com.bravara.iot.common.model.mqtt.MqttConnectOptions;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Title: Netty 配置类<br>
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "netty")
public class NettyProperties {
    /** 服务器地址 */
    private String host;
    /** 端口号 */
    private int port;
    /** WebSocket 端口号 */
    private int wsPort;
    /** 服务端接受连接线程数 */
    private int bossThread;
    /** 服务端处理客户端连接线程数 */
    private int workThread;
    /** 服务端TCP全连接队列大小设置，默认 50 */
    private int backlog = 50;
    /** 保持连接 */
    private boolean keepalive = true;
    /** SSL */
    private boolean ssl = false;
    /**
     * Key store path and password; like host, these stay null when not configured.
     */
    private String keyStore;
    private String keyStorePassword;
    private MqttConnectOptions mqtt;

    /**
     * Nested holder of MQTT connection settings with defaults cleanSession false, timeout 30,
     * keepAliveInterval 60 and willFlag false.
     */
    @Data
    public static class Mqtt {
        private String host;
        private int port;
        private int wsPort;
        private String clientId;
        private String username;
        private String password;
        private boolean cleanSession = false;
        private int timeout = 30;
        private int keepAliveInterval = 60;
        private boolean willFlag = false;
        private String willTopic;
        private boolean willRetain;
        private int willQos;
        private String willMessage;
    }
}
