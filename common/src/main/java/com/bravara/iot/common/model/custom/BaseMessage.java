package com.bravara.iot.common.model.custom;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 自定义协议消息
 * protocol holds a {@code MessageType} value and tells the decoder which message follows.
 */
@Data
@Accessors(fluent = true)
public class BaseMessage implements Serializable {
    private static final long serialVersionUID = 2405112316155458418L;
    private byte protocol;
}
