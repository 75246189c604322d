package com.bravara.iot.common.util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

public class ParserKit {
    /**
     * Copies the readable bytes of the buffer and leaves its reader index where it was, so the
     * buffer can be read again.
     */
    public static byte[] copyByteBuf(ByteBuf byteBuf) {
        return ByteBufUtil.getBytes(byteBuf);
    }
}
