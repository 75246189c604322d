/*
 * Records one client's subscription: the client id, the topic name, and the requested QoS stored
 * as an int.
 */
package com.bravara.iot.common.model.mqtt;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 订阅消息
 */
@Data
@Accessors(fluent = true)
public class SubscribeMessage implements Serializable {
    private static final long serialVersionUID = -379518677104044700L;
    private String clientId;
    private String topicName;
    private int mqttQoS;
}
