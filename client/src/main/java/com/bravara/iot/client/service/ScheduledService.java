/*
 * Uses a single-thread scheduler to publish two messages to "/topic/iot" through MqttConsumer. The
 * first run is 10 seconds after init, and runs then repeat every 30 seconds; destroy stops the
 * schedule when the context closes.
 */
package com.bravara.iot.client.service;

import com.bravara.iot.common.service.MqttConsumer;
import com.bravara.iot.common.util.DateKit;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ScheduledService {
    @Resource
    private MqttConsumer mqttConsumer;
    private ScheduledExecutorService executor;

    @PostConstruct
    public void init() {
        // 推送系统消息
        executor = Executors.newSingleThreadScheduledExecutor();
        // Runs happen at 10 s, 40 s, 70 s and so on; if one run throws, scheduleAtFixedRate
        // cancels every later run.
        executor.scheduleAtFixedRate(() -> {
            mqttConsumer.publish("/topic/iot", "Welcome to IoT", true);
            mqttConsumer.publish("/topic/iot", "The time is " + DateKit.now());
        }, 10, 30, TimeUnit.SECONDS);
    }

    /**
     * Stops the pushes with the context, so the executor's thread ends.
     */
    @PreDestroy
    public void destroy() {
        // shutdown lets a run already in progress finish but starts no new ones.
        executor.shutdown();
    }
}
