/*
 * Keeps subscriptions in an Ignite cache keyed by topic, each value a concurrent map from client
 * id to SubscribeMessage, so a client has at most one subscription per topic. getInstance must run
 * first to set the static cache that every other method uses. put and remove(topic, clientId)
 * change one topic's map atomically through invoke. Lookups and remove(clientId) scan every entry.
 */
package com.bravara.iot.server.cache;

import com.bravara.iot.common.model.mqtt.SubscribeMessage;
import com.bravara.iot.common.util.MatchingKit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheEntryProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 订阅消息缓存
 */
public class SubscribeCache {
    private static final Logger log = LoggerFactory.getLogger(SubscribeCache.class);
    private static SubscribeCache instance;
    private static IgniteCache<String, ConcurrentHashMap<String, SubscribeMessage>> igniteCache;

    /**
     * Only the first call sets the instance and the cache; later arguments are ignored.
     */
    public static SubscribeCache getInstance(IgniteCache<String, ConcurrentHashMap<String, SubscribeMessage>> cache) {
        if (SubscribeCache.instance == null) {
            SubscribeCache.instance = new SubscribeCache();
            SubscribeCache.igniteCache = cache;
        }
        return SubscribeCache.instance;
    }

    /**
     * Collects the subscriptions of every stored topic for which MatchingKit.ofTopic(storedTopic,
     * topic) is true, so several stored topics can add to one result.
     */
    public List<SubscribeMessage> findByTopic(final String topic) {
        List<SubscribeMessage> subscribes = new ArrayList<>();

        igniteCache.forEach(entry -> {
            if (MatchingKit.ofTopic(entry.getKey(), topic)) {
                subscribes.addAll(entry.getValue().values());
            }
        });

        log.debug(">>> topic: [{}] match {} subscribes", topic, subscribes.size());
        return subscribes;
    }

    /**
     * Returns one subscription per topic the client is in, for example two when it subscribed to
     * two topics.
     */
    public List<SubscribeMessage> findByClientId(final String clientId) {
        List<SubscribeMessage> subscribes = new ArrayList<>();

        igniteCache.forEach(entry -> {
            if (entry.getValue().containsKey(clientId)) {
                subscribes.add(entry.getValue().get(clientId));
            }
        });

        log.debug(">>> client: [{}] match {} subscribes", clientId, subscribes.size());
        return subscribes;
    }

    public void put(String topic, SubscribeMessage message) {
        Assert.notNull(topic, "The topic parameter cannot be empty");

        // Reads, changes and writes back the entry in one atomic step, so no concurrent change is
        // lost.
        igniteCache.invoke(topic, (CacheEntryProcessor<String, ConcurrentHashMap<String, SubscribeMessage>, Object>) (entry, args) -> {
            ConcurrentHashMap<String, SubscribeMessage> messages = entry.exists() ? entry.getValue() : new ConcurrentHashMap<>();
            // put replaces an earlier subscription by the same client on this topic, unlike
            // MessageCache.put, which keeps the first.
            messages.put(message.clientId(), message);
            entry.setValue(messages);
            return null;
        });
    }

    /**
     * Finds each topic whose map holds the client and hands it to remove(topic, clientId), which
     * drops the topic once its last client leaves.
     */
    public void remove(final String clientId) {
        Assert.notNull(clientId, "The clientId parameter cannot be empty");

        igniteCache.forEach(entry -> {
            ConcurrentHashMap<String, SubscribeMessage> map = entry.getValue();
            if (map.containsKey(clientId)) {
                remove(entry.getKey(), clientId);
            }
        });
    }

    public void remove(final String topic, final String clientId) {
        Assert.notNull(topic, "The topic parameter cannot be empty");
        Assert.notNull(clientId, "The clientId parameter cannot be empty");

        // An unknown topic or client leaves the cache unchanged; the change is one atomic step.
        igniteCache.invoke(topic, (CacheEntryProcessor<String, ConcurrentHashMap<String, SubscribeMessage>, Object>) (entry, args) -> {
            ConcurrentHashMap<String, SubscribeMessage> map = entry.getValue();
            if (map != null && map.containsKey(clientId)) {
                map.remove(clientId);
                // A topic with no clients left is removed, so findByTopic never meets an empty
                // map.
                if (map.size() > 0) {
                    entry.setValue(map);
                } else {
                    entry.remove();
                }
            }
            return null;
        });
    }
}
