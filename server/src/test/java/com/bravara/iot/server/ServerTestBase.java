/*
 * Shared Spring Boot setup for the server tests: the server runs on its own ports, and its
 * Elasticsearch cluster-nodes point at a node started in this JVM on transport port 19300.
 * Subclasses get the three Ignite caches injected, and every test starts with all three empty. A
 * polling helper waits for conditions that are met asynchronously.
 */
package com.bravara.iot.server;

import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.model.mqtt.SubscribeMessage;
import com.bravara.iot.stubs.ElasticsearchServer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.annotation.Resource;

import org.apache.ignite.IgniteCache;
import org.elasticsearch.node.Node;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One server context for all server tests, on its own ports, with the Elasticsearch stand-in
 * started in this JVM before it.
 */
@SpringBootTest(classes = IoTServer.class, properties = {
        "netty.port=16080",
        "netty.mqtt.port=16090",
        "spring.data.elasticsearch.cluster-nodes=127.0.0.1:19300",
        "logging.level.org.apache.ignite=warn"})
abstract class ServerTestBase {
    // Static, so the node starts once per JVM when the class is initialized.
    static final Node ELASTICSEARCH = startElasticsearch();

    @Resource(name = "igniteSubscribe")
    IgniteCache<String, ConcurrentHashMap<String, SubscribeMessage>> igniteSubscribe;
    @Resource(name = "igniteMessage")
    IgniteCache<String, ConcurrentHashMap<Integer, SendMessage>> igniteMessage;
    @Resource(name = "igniteRetained")
    IgniteCache<String, SendMessage> igniteRetained;

    @BeforeEach
    void clearCaches() {
        igniteSubscribe.clear();
        igniteMessage.clear();
        igniteRetained.clear();
    }

    private static Node startElasticsearch() {
        try {
            return ElasticsearchServer.start("target/elasticsearch", 19300);
        } catch (Exception e) {
            // Wraps the checked exception so the method can initialize a static field.
            throw new IllegalStateException(e);
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times with 100 ms sleeps, about 30 s, then checks once more so a
        // condition met on the last wait still passes.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not met in 30 s");
    }
}
