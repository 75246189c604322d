/*
 * Login request carrying an id, token, username, password and an int terminal type. New instances
 * default to the LOGIN protocol byte, and the codec also reads LOGIN_RESPONSE frames into this
 * class.
 */
package com.bravara.iot.common.model.custom;

import com.bravara.iot.common.model.enums.MessageType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 登陆消息
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(fluent = true)
public class LoginMessage extends BaseMessage {
    private static final long serialVersionUID = -6517473212467312917L;
    private String id;
    private String token;
    private String username;
    private String password;
    private int type; // 终端类型

    public LoginMessage() {
        protocol(MessageType.LOGIN.getValue());
    }
}
