/*
 * Keeps pending messages per client in a shared Ignite cache: each key is a client id and each
 * value maps message id to message. The first getInstance call sets the single static instance and
 * its cache, so it must run before any other method. Reads scan every cache entry and compare
 * keys. Writes read the client's map, change it and put the whole map back. Removing a client's
 * last message drops that client's key.
 */
package com.bravara.iot.common.cache;

import com.bravara.iot.common.model.mqtt.SendMessage;
import lombok.val;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite.IgniteCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 留存消息
 */
public class MessageCache {
    private static final Logger log = LoggerFactory.getLogger(MessageCache.class);

    private static MessageCache instance;

    private static IgniteCache<String, ConcurrentHashMap<Integer, SendMessage>> igniteCache;

    /**
     * Only the first call stores its cache argument; later calls return the same instance and
     * ignore the cache they pass.
     */
    public static MessageCache getInstance(IgniteCache<String, ConcurrentHashMap<Integer, SendMessage>> cache) {
        if (instance == null) {
            instance = new MessageCache();
            igniteCache = cache;
        }
        return instance;
    }

    public List<SendMessage> getMessages(String clientId) {
        val messages = new ArrayList<SendMessage>();
        // Every entry is visited, but only one key can equal clientId, so the list holds at most
        // one client's messages and is empty when the client has none.
        igniteCache.forEach(entry -> {
            if (clientId.equals(entry.getKey())) {
                messages.addAll(entry.getValue().values());
            }
        });
        return messages;
    }

    public SendMessage get(String clientId, Integer messageId) {
        // Builds the client's full list and returns the first message whose id matches, or null
        // when none does.
        return getMessages(clientId).stream().filter(message -> messageId.equals(message.id())).findFirst().orElse(null);
    }

    public void put(String clientId, SendMessage message) {
        Assert.notNull(clientId, "The clientId parameter cannot be empty");
        ConcurrentHashMap<Integer, SendMessage> map = igniteCache.containsKey(clientId)
                ? igniteCache.get(clientId) : new ConcurrentHashMap<>();
        // putIfAbsent keeps the message already stored under an id: putting two messages with id 7
        // leaves the first in place.
        map.putIfAbsent(message.id(), message);
        // The changed map is written back under the client key so the cache entry holds the
        // update.
        igniteCache.put(clientId, map);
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
        Optional.ofNullable(igniteCache.get(clientId)).ifPresent(map -> {
            map.remove(messageId);
            // An empty map is not kept, so a client with no messages has no key at all.
            if (map.size() > 0) igniteCache.put(clientId, map);
            else igniteCache.remove(clientId);
        });
    }
}
