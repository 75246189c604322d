/*
 * Stores subscriptions in a shared Ignite cache: each key is a topic filter and each value maps
 * client id to that client's subscription. As in the message cache, the first getInstance call
 * fixes the static instance and cache. Lookup by topic tests each stored filter against the given
 * topic with MatchingKit.ofTopic and gathers every client under each matching filter. Removing a
 * client scans all filters and hands each match to remove(topic, clientId), which changes the
 * entry in one invoke call and drops a filter once no client is left under it.
 */
package com.bravara.iot.common.cache;

import com.bravara.iot.common.model.mqtt.SubscribeMessage;
import com.bravara.iot.common.util.MatchingKit;
import lombok.val;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheEntryProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 订阅缓存
 */
public class SubscribeCache {
    private static final Logger log = LoggerFactory.getLogger(SubscribeCache.class);
    private static SubscribeCache instance;
    private static IgniteCache<String, ConcurrentHashMap<String, SubscribeMessage>> igniteCache;

    public static SubscribeCache getInstance(IgniteCache<String, ConcurrentHashMap<String, SubscribeMessage>> cache) {
        if (instance == null) {
            instance = new SubscribeCache();
            igniteCache = cache;
        }
        return instance;
    }

    /**
     * A client subscribed under two filters that both match appears twice in the result, once for
     * each filter.
     */
    public List<SubscribeMessage> get(String topic) {
        val subscribes = new ArrayList<SubscribeMessage>();
        igniteCache.forEach(entry -> {
            if (MatchingKit.ofTopic(entry.getKey(), topic)) {
                subscribes.addAll(entry.getValue().values());
            }
        });
        log.debug(">>> total {} available subscribes", subscribes.size());
        return subscribes;
    }

    /**
     * Adds at most one subscription per filter, so the result holds one entry for each filter the
     * client is subscribed under.
     */
    public List<SubscribeMessage> getByClientId(String clientId) {
        val subscribes = new ArrayList<SubscribeMessage>();
        igniteCache.forEach(entry -> {
            if (entry.getValue().containsKey(clientId)) {
                subscribes.add(entry.getValue().get(clientId));
            }
        });
        return subscribes;
    }

    public void put(String topic, SubscribeMessage message) {
        Assert.notNull(topic, "The topic parameter cannot be empty");
        ConcurrentHashMap<String, SubscribeMessage> map = igniteCache.containsKey(topic)
                ? igniteCache.get(topic) : new ConcurrentHashMap<>();
        // A second subscription by the same client under the same filter replaces the first,
        // unlike the message cache, which keeps the first.
        map.put(message.clientId(), message);
        igniteCache.put(topic, map);
    }

    public void remove(String clientId) {
        Assert.notNull(clientId, "The clientId parameter cannot be empty");
        igniteCache.forEach(entry -> {
            ConcurrentHashMap<String, SubscribeMessage> map = entry.getValue();
            if (map.containsKey(clientId)) {
                // Each matching filter is removed through the invoke path, so a filter whose last
                // client this was disappears from the cache.
                remove(entry.getKey(), clientId);
            }
        });
    }

    public void remove(String topic, String clientId) {
        Assert.notNull(topic, "The topic parameter cannot be empty");
        Assert.notNull(clientId, "The clientId parameter cannot be empty");
        // An unknown topic or client leaves the cache unchanged; the change is one atomic step, so
        // a subscription added meanwhile is not lost.
        igniteCache.invoke(topic, (CacheEntryProcessor<String, ConcurrentHashMap<String, SubscribeMessage>, Object>) (entry, args) -> {
            ConcurrentHashMap<String, SubscribeMessage> map = entry.getValue();
            if (map != null && map.containsKey(clientId)) {
                map.remove(clientId);
                // An emptied map is removed rather than stored, so get no longer matches that
                // filter.
                if (map.size() > 0) entry.setValue(map);
                else entry.remove();
            }
            return null;
        });
    }
}
