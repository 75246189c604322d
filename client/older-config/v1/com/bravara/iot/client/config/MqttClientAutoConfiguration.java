/*
 * Spring configuration, active only when the property netty.enable equals "true", that builds one
 * connected MqttClient bean from NettyProperties. The client is subscribed once for each bean
 * annotated with MqttListener, or to the configured default topic when there are none. On context
 * shutdown the client is looked up again and destroyed. Spring calls setApplicationContext before
 * mqttClient(), which reads the stored context to find the listener beans.
 */
package com.bravara.iot.client.config;

import com.bravara.iot.client.MqttClient;
import com.bravara.iot.client.config.annotation.MqttListener;
import com.bravara.iot.common.service.ResponseCallback;

import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;

@Configuration
@ConditionalOnProperty(prefix = "netty", name = "enable", havingValue = "true")
@EnableConfigurationProperties(NettyProperties.class)
public class MqttClientAutoConfiguration implements ApplicationContextAware, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(MqttClientAutoConfiguration.class);
    private ConfigurableApplicationContext applicationContext;
    @Resource
    private NettyProperties properties;

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        // The cast assumes a configurable context; any other ApplicationContext type throws
        // ClassCastException here.
        this.applicationContext = (ConfigurableApplicationContext) applicationContext;
    }

    /**
     * IOT MQTT Client
     */
    @Bean
    @ConditionalOnMissingBean
    public MqttClient mqttClient() {
        log.info("Bean '{}' has been injected", MqttClient.class.getName());
        MqttClient client = new MqttClient(properties);
        // Client Listener
        Map<String, Object> map = applicationContext.getBeansWithAnnotation(MqttListener.class);
        // An empty map means no listener beans, so the client falls back to the topic from
        // netty.mqtt.
        if (map.size() > 0) {
            map.forEach((k, v) -> {
                // Unwrapping an AOP proxy lets the MqttListener annotation be read from the real
                // class rather than from the proxy's class.
                Class<?> clazz = AopUtils.isAopProxy(v) ? AopUtils.getTargetClass(v) : v.getClass();
                // 检测类型是否是 ResponseCallback 类型
                if (!ResponseCallback.class.isAssignableFrom(v.getClass())) {
                    // Any annotated bean that is not a ResponseCallback aborts creation of this
                    // bean, so startup fails before any connection is made.
                    throw new IllegalStateException(clazz + " is not instance of " + ResponseCallback.class.getName());
                }
                // 订阅消息
                MqttListener annotation = clazz.getAnnotation(MqttListener.class);
                // Topic, QoS and callback are set on the same client for each listener bean, in
                // the map's iteration order.
                client.topic(annotation.topic())
                        .mqttQoS(annotation.qos().value())
                        .callback((ResponseCallback) v);
            });
        } else {
            // 默认订阅设备Topic
            client.topic(properties.getMqtt().getTopic());
        }
        // 连接MQTT
        client.connect();
        // connect() runs only after every subscription is configured, so the bean is handed out
        // already connected.
        return client;
    }

    /**
     * 服务停止执行
     */
    @Override
    public void destroy() {
        // This fetches whatever MqttClient bean the context holds, including one defined elsewhere
        // when @ConditionalOnMissingBean skipped mqttClient().
        MqttClient mqttClient = applicationContext.getBean(MqttClient.class);
        mqttClient.destroy();
    }
}
