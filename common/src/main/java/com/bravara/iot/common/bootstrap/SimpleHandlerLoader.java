package com.bravara.iot.common.bootstrap;

import com.bravara.iot.common.codec.MessageCodec;

import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Title: 处理器加载<br>
 */
public class SimpleHandlerLoader {
    /**
     * New handlers for one TCP channel of the custom protocol: frames carry a 4 byte length. The
     * list is mutable, so a caller can add its own handlers after these.
     */
    public static List<ChannelHandler> getTcpHandlers() {
        return new ArrayList<>(Arrays.asList(
                new LengthFieldBasedFrameDecoder(1024 * 1024, 0, 4, 0, 4),
                new LengthFieldPrepender(4),
                new MessageCodec()));
    }
}
