/*
 * Holds MQTT client connection settings with defaults; Lombok @Data generates bean-style getters
 * and setters.
 */
package com.bravara.iot.common.model.mqtt;

import lombok.Data;

import java.io.Serializable;

/**
 * Mqtt 连接选项类
 */
@Data
public class MqttConnectOptions implements Serializable {
    private static final long serialVersionUID = -8319980161492137190L;
    private String host = "localhost";
    private int port = 6090;
    /**
     * Has no default, so it stays 0 until set.
     */
    private int wsPort;
    private String clientId;
    private String username;
    private String password;
    // 设置是否清空session,这里如果客户端断线后，
    // 会自己保存session，当客户端再次连上的时候，
    // 可以根据session来补发消息包，也就是QoS1和QoS2的消息
    private boolean cleanSession = false;
    private int timeout = 30;
    private int retryInterval = 10;
    private int retryMaxAttempts = 10;
    private int keepAliveInterval = 60;
    // 遗嘱
    private boolean willFlag = false;
    private String willTopic;
    private boolean willRetain;
    private int willQos;
    /**
     * Defaults to an empty string rather than null.
     */
    private String willMessage = "";
}
