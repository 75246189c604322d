package com.bravara.iot.common.service;

/**
 * Publishes text messages to MQTT topics.
 */
public interface MqttConsumer {
    void publish(String topic, String message, boolean retained);

    default void publish(String topic, String message) {
        publish(topic, message, false);
    }
}
