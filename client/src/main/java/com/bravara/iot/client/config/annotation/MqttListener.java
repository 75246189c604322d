/*
 * Marks a type with MQTT topics and a QoS level; RUNTIME retention lets them be read by
 * reflection.
 */
package com.bravara.iot.client.config.annotation;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 消息订阅监听
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MqttListener {
    /**
     * Required, with no default; one array can list several topics.
     */
    String[] topic();

    /**
     * Defaults to QoS 0 when omitted.
     */
    MqttQoS qos() default MqttQoS.AT_MOST_ONCE;
}
