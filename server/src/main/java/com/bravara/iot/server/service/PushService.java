/*
 * Delivers MQTT messages to subscribed client sessions across an Ignite cluster. internalSend
 * pushes locally and also sends on a messaging topic. On each node, the listener that initListen
 * registers at startup takes that message and runs the same local push. The push looks up
 * subscriptions for the message topic in the Ignite-backed subscription cache. It then publishes
 * to each subscriber whose session is in this node's session cache.
 */
package com.bravara.iot.server.service;

import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.model.mqtt.SubscribeMessage;
import com.bravara.iot.common.service.mqtt.MessageRequest;
import com.bravara.iot.common.cache.SessionCache;
import com.bravara.iot.server.cache.SubscribeCache;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteMessaging;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PushService {
    private static final Logger log = LoggerFactory.getLogger(PushService.class);
    /**
     * Both the sender and the listener use this name, so it must be the same on every node for
     * messages to reach the listeners.
     */
    private static final String LISTEN_TOPIC = "internal-mqtt-topic";

    @Resource(name = "igniteSubscribe")
    private IgniteCache<String, ConcurrentHashMap<String, SubscribeMessage>> igniteSubscribe;

    @Resource(name = "igniteMessaging")
    private IgniteMessaging igniteMessaging;

    @PostConstruct
    public void initListen() {
        igniteMessaging.localListen(LISTEN_TOPIC, (IgniteBiPredicate<UUID, SendMessage>) (nodeId, msg) -> {
            log.debug(">>> listen from cluster group nodeId: {}", nodeId);
            this.push(msg);
            // Returning true keeps the listener registered; returning false would stop further
            // deliveries to it.
            return true;
        });
    }

    /**
     * 集群内内部通讯方式
     *
     * @param mqttMessage SendMessage
     */
    public void internalSend(SendMessage mqttMessage) {
        // This node pushes to its own sessions; with other nodes present, it also sends through
        // the topic and each receiving node's listener pushes to its sessions.
        this.push(mqttMessage);
        if (CollectionUtils.isNotEmpty(igniteMessaging.clusterGroup().nodes())) {
            log.debug(">>> send to cluster group");
            igniteMessaging.send(LISTEN_TOPIC, mqttMessage);
        }
    }

    private void push(SendMessage message) {
        SubscribeCache.getInstance(igniteSubscribe).findByTopic(message.topic()).forEach(subscribe ->
                Optional.ofNullable(SessionCache.getInstance().get(subscribe.clientId())).ifPresent(sess -> {
                    log.debug(">>> send to {} with topic {}", subscribe.clientId(), message.topic());
                    MessageRequest.publish(sess.channel(), message);
                })
        );
    }
}
