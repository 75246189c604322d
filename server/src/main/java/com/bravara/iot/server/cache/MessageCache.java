/*
 * Keeps messages sent to clients in an Ignite cache keyed by client id, each value a concurrent
 * map from message id to SendMessage. getInstance must run first: it creates the single instance
 * and stores the cache in a static field that every other method reads. Writes go through invoke,
 * so changing one client's map is a single step. Reads scan all entries with forEach and copy the
 * matches into a new list. A client's entry is dropped once its last message is removed.
 */
package com.bravara.iot.server.cache;

import com.bravara.iot.common.model.mqtt.SendMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheEntryProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 消息缓存
 */
public class MessageCache {
    private static final Logger log = LoggerFactory.getLogger(MessageCache.class);
    private static MessageCache instance;
    private static IgniteCache<String, ConcurrentHashMap<Integer, SendMessage>> igniteCache;

    /**
     * Only the first call sets the instance and the cache; later calls return that instance and
     * ignore the cache passed in.
     */
    public static MessageCache getInstance(IgniteCache<String, ConcurrentHashMap<Integer, SendMessage>> cache) {
        if (MessageCache.instance == null) {
            MessageCache.instance = new MessageCache();
            MessageCache.igniteCache = cache;
        }
        return MessageCache.instance;
    }

    /**
     * Scans every entry and keeps the one whose key equals clientId, so the result holds that
     * client's messages, or is empty when the client has none.
     */
    public List<SendMessage> findByClientId(final String clientId) {
        List<SendMessage> messages = new ArrayList<>();

        igniteCache.forEach(entry -> {
            if (clientId.equals(entry.getKey())) {
                messages.addAll(entry.getValue().values());
            }
        });

        log.debug(">>> client: [{}] match {} messages", clientId, messages.size());
        return messages;
    }

    /**
     * Builds one single-entry map per client holding messageId: if clients a and b both hold id 7,
     * the result is [{a=msg}, {b=msg}].
     */
    public List<Map<String, SendMessage>> findByMessageId(Integer messageId) {
        List<Map<String, SendMessage>> messages = new ArrayList<>();

        igniteCache.forEach(entry -> {
            if (entry.getValue().containsKey(messageId)) {
                Map<String, SendMessage> map = new HashMap<>();
                map.put(entry.getKey(), entry.getValue().get(messageId));
                messages.add(map);
            }
        });

        log.debug(">>> message id: [{}] match {} messages", messageId, messages.size());
        return messages;
    }

    public SendMessage get(String clientId, Integer messageId) {
        // Returns null when the client has no message with that id.
        return findByClientId(clientId).stream().filter(message -> messageId.equals(message.id())).findFirst().orElse(null);
    }

    public void put(String clientId, SendMessage message) {
        Assert.notNull(clientId, "The clientId parameter cannot be empty");

        log.debug(">>> client: [{}] save message with id: [{}]", clientId, message.id());
        // Reads, changes and writes back the entry in one atomic step, so no concurrent change is
        // lost.
        igniteCache.invoke(clientId, (CacheEntryProcessor<String, ConcurrentHashMap<Integer, SendMessage>, Object>) (entry, args) -> {
            ConcurrentHashMap<Integer, SendMessage> map = entry.exists() ? entry.getValue() : new ConcurrentHashMap<>();
            // putIfAbsent keeps an existing message: putting id 5 twice for one client leaves the
            // first one stored.
            map.putIfAbsent(message.id(), message);
            entry.setValue(map);
            return null;
        });
    }

    public void remove(String clientId) {
        Assert.notNull(clientId, "The clientId parameter cannot be empty");

        igniteCache.forEach(entry -> {
            if (clientId.equals(entry.getKey())) {
                igniteCache.remove(clientId);
            }
        });
    }

    public void remove(String clientId, Integer messageId) {
        Assert.notNull(clientId, "The clientId parameter cannot be empty");
        Assert.notNull(messageId, "The messageId parameter cannot be empty");

        igniteCache.invoke(clientId, (CacheEntryProcessor<String, ConcurrentHashMap<Integer, SendMessage>, Object>) (entry, args) -> {
            Optional.ofNullable(entry.getValue()).ifPresent(map -> {
                map.remove(messageId);
                // Deleting the last message removes the whole entry, so no client keeps an empty
                // map; an absent entry is left alone.
                if (map.size() > 0) {
                    entry.setValue(map);
                } else {
                    entry.remove();
                }
            });
            return null;
        });
    }
}
