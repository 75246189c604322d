/*
 * Checks MQTT credentials against the single username and password in the mqtt section of
 * NettyProperties; ConnectHandler calls it as the authService bean.
 */
package com.bravara.iot.server.service;

import com.bravara.iot.common.service.IAuth;
import com.bravara.iot.server.config.properties.NettyProperties;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * Accepts the username and password set as netty.mqtt.username and netty.mqtt.password.
 */
@Service("authService")
public class AuthService implements IAuth {
    @Resource
    private NettyProperties properties;

    @Override
    public boolean authorized(String username, byte[] password) {
        // The configured password is encoded as UTF-8 and compared byte for byte with the bytes
        // the client sent. A null username fails the equals check.
        return properties.getMqtt().getUsername().equals(username)
                && Arrays.equals(properties.getMqtt().getPassword().getBytes(StandardCharsets.UTF_8), password);
    }
}
