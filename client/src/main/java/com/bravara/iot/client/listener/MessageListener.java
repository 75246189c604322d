/*
 * Logs each message handed to this callback at debug level: its topic, retain and dup flags, QoS
 * level and payload, then a note chosen by QoS, all between two marker lines. It is registered
 * with the topic filter on the MqttListener annotation, and also logs failures.
 */
package com.bravara.iot.client.listener;

import com.bravara.iot.client.config.annotation.MqttListener;
import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.service.ResponseCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@MqttListener(topic = "/topic/client/#")
public class MessageListener implements ResponseCallback<SendMessage> {
    private static final Logger log = LoggerFactory.getLogger(MessageListener.class);

    @Override
    public void onResponse(SendMessage message) {
        // Marker lines bracket each message so its entries stand apart in the log.
        log.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        log.debug("topic: {}", message.topic());
        log.debug("retain: {}", message.retain());
        log.debug("dup: {}", message.dup());
        log.debug("QoS level: {}", message.mqttQoS());
        // Decodes the payload bytes with the platform default charset.
        log.debug("payload: {}", new String(message.payload()));
        // Logs only; no QoS branch acts on the message.
        switch (message.mqttQoS()) {
            // The note is picked by QoS; for example, AT_LEAST_ONCE logs the store-then-publish
            // line.
            case AT_MOST_ONCE:
                log.debug("action: need publish to everyone of the topic");
                break;
            case AT_LEAST_ONCE:
                log.debug("action: need store message then publish to everyone of the topic");
                break;
            case EXACTLY_ONCE:
                log.debug("action: need store message");
                break;
        }
        log.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
    }

    /**
     * Logs the failure and its stack trace at debug level.
     */
    public void onFailure(Throwable e) {
        log.debug(">>> failure", e);
    }
}
