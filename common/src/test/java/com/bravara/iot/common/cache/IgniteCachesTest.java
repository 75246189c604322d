/*
 * Integration tests that start a Spring Boot context with the Ignite auto-configuration and run
 * MessageCache and the common SubscribeCache against the caches it registers. SubscribeCache keeps
 * the first cache it is given, and the Ignite caches outlive each test, so entries are cleared
 * before every test.
 */
package com.bravara.iot.common.cache;

import com.bravara.iot.common.config.annotation.EnableIgniteAutoConfiguration;
import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.model.mqtt.SubscribeMessage;

import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.ignite.IgniteCache;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Common's caches on the Ignite node that the auto-configuration starts for a program carrying
 * {@code @EnableIgniteAutoConfiguration}.
 */
@SpringBootTest(properties = {
        "spring.data.ignite.broker.name=iot-common-test",
        "spring.data.ignite.broker.static-ip-addresses=127.0.0.1:47500..47504"})
class IgniteCachesTest {
    // Minimal boot class so the test builds its own context; the properties above name the node
    // and list local addresses for it.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableIgniteAutoConfiguration
    static class Program {
    }

    @Resource(name = "igniteMessage")
    private IgniteCache<String, ConcurrentHashMap<Integer, SendMessage>> igniteMessage;
    @Resource(name = "igniteSubscribe")
    private IgniteCache<String, ConcurrentHashMap<String, SubscribeMessage>> igniteSubscribe;

    @BeforeEach
    void clear() {
        // Clearing both caches gives every test an empty start, whichever test ran before it.
        igniteMessage.clear();
        igniteSubscribe.clear();
    }

    @Test
    void messageCacheKeepsFirstAndDropsEmptyClients() {
        MessageCache cache = MessageCache.getInstance(igniteMessage);
        cache.put("c1", new SendMessage().id(7).payload(new byte[]{1}));
        // A second put with id 7 keeps the first payload, {1}; id 8 adds a second message, which
        // makes the size 2.
        cache.put("c1", new SendMessage().id(7).payload(new byte[]{2}));
        cache.put("c1", new SendMessage().id(8).payload(new byte[]{3}));
        assertArrayEquals(new byte[]{1}, cache.get("c1", 7).payload());
        assertEquals(2, cache.getMessages("c1").size());

        // Removing id 7 keeps the client key because id 8 remains; removing id 8 empties the
        // client and deletes its key.
        cache.remove("c1", 7);
        assertTrue(igniteMessage.containsKey("c1"));
        cache.remove("c1", 8);
        assertFalse(igniteMessage.containsKey("c1"));
    }

    @Test
    void subscribeCacheMatchesFiltersAndDropsEmptyTopics() {
        SubscribeCache cache = SubscribeCache.getInstance(igniteSubscribe);
        cache.put("a/+/c", new SubscribeMessage().clientId("c1").topicName("a/+/c"));
        cache.put("a/#", new SubscribeMessage().clientId("c2").topicName("a/#"));
        cache.put("x/y", new SubscribeMessage().clientId("c3").topicName("x/y"));
        // The topic a/b/c matches a/+/c and a/# but not x/y; the ids are sorted because cache
        // iteration order is not fixed.
        assertEquals("[c1, c2]", cache.get("a/b/c").stream().map(SubscribeMessage::clientId).sorted()
                .collect(Collectors.toList()).toString());

        cache.remove("a/+/c", "c1");
        assertFalse(igniteSubscribe.containsKey("a/+/c"));
        // Removing by client id walks every topic, deletes a/# once it is empty, and leaves x/y
        // untouched.
        cache.remove("c2");
        assertFalse(igniteSubscribe.containsKey("a/#"));
        assertTrue(igniteSubscribe.containsKey("x/y"));
    }
}
