/*
 * Enumerates connection protocols, including MQTT carried over WebSocket.
 */
package com.bravara.iot.common.model.enums;

/**
 * 连接协议类型
 */
@SuppressWarnings("unused")
public enum Protocol {
    TCP,
    WS,
    MQTT,
    MQTT_WS
}
