package com.bravara.iot.common;

import io.netty.util.AttributeKey;

/**
 * 常量
 */
public class Constants {
    /**
     * The MQTT client id, kept on the channel once CONNECT is accepted.
     */
    public static final AttributeKey<String> KEY_CLIENT_ID = AttributeKey.valueOf("clientId");
}
