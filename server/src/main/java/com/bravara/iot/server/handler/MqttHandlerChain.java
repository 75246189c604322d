/*
 * Builds a chain of MQTT packet handlers and exposes it to static callers. Spring injects the
 * services, handlers and three Ignite caches, and the PostConstruct hook stores the bean in a
 * static field. The first getHandler call builds the chain from that stored bean, so it must come
 * after Spring initialisation, or instance is still null. The connect handler heads the chain and
 * takes the subscription, retained-message and message caches; the handlers for every other packet
 * type are attached after it through filter calls.
 */
package com.bravara.iot.server.handler;

import com.bravara.iot.common.handler.BaseMessageHandler;
import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.model.mqtt.SubscribeMessage;
import com.bravara.iot.common.service.IAuth;
import com.bravara.iot.server.handler.mqtt.ConnectHandler;
import com.bravara.iot.server.handler.mqtt.DisconnectHandler;
import com.bravara.iot.server.handler.mqtt.PingreqHandler;
import com.bravara.iot.server.handler.mqtt.PubackHandler;
import com.bravara.iot.server.handler.mqtt.PubcompHandler;
import com.bravara.iot.server.handler.mqtt.PublishHandler;
import com.bravara.iot.server.handler.mqtt.PubrecHandler;
import com.bravara.iot.server.handler.mqtt.PubrelHandler;
import com.bravara.iot.server.handler.mqtt.SubscribeHandler;
import com.bravara.iot.server.handler.mqtt.UnSubscribeHandler;
import com.bravara.iot.server.service.PushService;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.ignite.IgniteCache;
import org.springframework.stereotype.Component;

@Component
public class MqttHandlerChain {
    private static MqttHandlerChain instance;
    /**
     * Built on first getHandler call, then reused.
     */
    private static BaseMessageHandler handler;
    @Resource
    public PushService pushService;
    @Resource
    private IAuth authService;
    @Resource
    private ConnectHandler connectHandler;
    @Resource
    private PublishHandler publishHandler;
    @Resource
    private SubscribeHandler subscribeHandler;
    /**
     * 发布订阅 缓存
     */
    @Resource(name = "igniteSubscribe")
    private IgniteCache<String, ConcurrentHashMap<String, SubscribeMessage>> igniteSubscribe;
    /**
     * 保留消息 缓存
     */
    @Resource(name = "igniteRetained")
    private IgniteCache<String, SendMessage> igniteRetained;
    /**
     * MQTT消息缓存
     */
    @Resource(name = "igniteMessage")
    private IgniteCache<String, ConcurrentHashMap<Integer, SendMessage>> igniteMessage;

    @PostConstruct
    public void init() {
        // Static callers reach the injected fields only through this saved bean.
        instance = this;
    }

    public static MqttHandlerChain getInstance() {
        return instance;
    }

    public static BaseMessageHandler getHandler() {
        // Only the first call builds the chain; later calls return the stored one.
        if (handler == null) {
            handler = initHandler();
        }
        return handler;
    }

    private static BaseMessageHandler initHandler() {
        // Injected handlers are the shared Spring beans, while the others are created here with
        // new; PubrelHandler is the only one given the push service.
        return instance.connectHandler // 客户端请求连接服务端
            .igniteSubscribe(instance.igniteSubscribe)
            .igniteRetained(instance.igniteRetained)
            .igniteMessage(instance.igniteMessage)
            .filter(instance.publishHandler) // 发布消息
            .filter(new PubackHandler()) // 发布确认
            .filter(new PubrecHandler()) // 发布收到
            .filter(new PubrelHandler(instance.pushService)) // 发布释放
            .filter(new PubcompHandler()) // 消息发布完成
            .filter(instance.subscribeHandler) // 订阅
            .filter(new UnSubscribeHandler()) // 取消订阅
            .filter(new PingreqHandler()) // 心跳请求
            .filter(new DisconnectHandler()); // 断开连接
    }
}
