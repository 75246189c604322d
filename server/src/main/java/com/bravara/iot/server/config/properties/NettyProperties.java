package com.bravara.iot.server.config.properties;

import com.bravara.iot.common.model.mqtt.MqttConnectOptions;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * netty配置
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "netty")
public class NettyProperties {
    /**
     * 服务地址
     */
    private String host;
    /**
     * TCP端口
     */
    private int port;
    /**
     * websocket端口
     */
    private int wsPort;
    /**
     * 处理连接服务的线程池容量
     */
    private int bossThread;
    /**
     * 负责处理读写的线程池容量
     */
    private int workThread;
    /**
     * 最大client连接数量
     */
    private int backlog = 50;
    /**
     * 长连接传输
     */
    private boolean keepalive = true;
    /**
     * 是否开启ssl验证
     */
    private boolean ssl = false;
    /**
     * SSL公钥文件地址
     */
    private String keyStore;
    /**
     * SSL密钥库密码
     */
    private String keyStorePassword;
    /**
     * Mqtt连接配置
     */
    private MqttConnectOptions mqtt;
}
