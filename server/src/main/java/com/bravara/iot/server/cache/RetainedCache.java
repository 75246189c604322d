package com.bravara.iot.server.cache;

import com.bravara.iot.common.model.mqtt.SendMessage;

import org.apache.ignite.IgniteCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 保留消息缓存
 */
public class RetainedCache {
    private static final Logger log = LoggerFactory.getLogger(RetainedCache.class);
    private static RetainedCache instance;
    /**
     * Keys are topics; each holds the last retained message published to it.
     */
    private static IgniteCache<String, SendMessage> igniteCache;

    /**
     * Only the first call stores the cache; later arguments are ignored.
     */
    public static RetainedCache getInstance(IgniteCache<String, SendMessage> cache) {
        if (RetainedCache.instance == null) {
            RetainedCache.instance = new RetainedCache();
            RetainedCache.igniteCache = cache;
        }
        return RetainedCache.instance;
    }

    /**
     * Returns null when the topic holds no retained message.
     */
    public SendMessage get(String topic) {
        return igniteCache.get(topic);
    }

    /**
     * A message with an empty payload clears the topic's retained message instead.
     */
    public void put(String topic, SendMessage message) {
        Assert.notNull(topic, "The topic parameter cannot be empty");

        log.debug(">>> topic: [{}] save retained message", topic);
        if (message.payload().length > 0) {
            igniteCache.put(topic, message);
        } else {
            igniteCache.remove(topic);
        }
    }
}
