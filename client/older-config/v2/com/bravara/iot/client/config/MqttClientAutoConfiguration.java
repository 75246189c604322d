/*
 * Builds one MqttClient bean for a Spring context when netty.enabled is "true", using the bound
 * NettyProperties. The context is captured through setApplicationContext, then read when the bean
 * is created to find beans annotated with MqttListener. Each such bean that is also a
 * ResponseCallback supplies a topic, QoS and callback to the client. If no annotated beans exist,
 * the configured default topic is used instead. The client is connected before it is returned, and
 * destroy later fetches it from the context to shut it down.
 */
package com.bravara.iot.client.config;

import com.bravara.iot.client.MqttClient;
import com.bravara.iot.client.config.annotation.MqttListener;
import com.bravara.iot.common.service.ResponseCallback;

import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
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
@ConditionalOnProperty(prefix = "netty", name = "enabled", havingValue = "true")
@EnableConfigurationProperties(NettyProperties.class)
public class MqttClientAutoConfiguration implements ApplicationContextAware, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(MqttClientAutoConfiguration.class);

    /**
     * Filled in by setApplicationContext before any bean method runs, and read by both mqttClient
     * and destroy.
     */
    private ConfigurableApplicationContext applicationContext;

    @Resource
    private NettyProperties properties;

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        // The cast requires a ConfigurableApplicationContext; any other context type fails here
        // with a ClassCastException.
        this.applicationContext = (ConfigurableApplicationContext) applicationContext;
    }

    /**
     * A MqttClient bean defined elsewhere suppresses this method, so none of the listener wiring
     * or connect below happens for it.
     */
    @Bean
    @ConditionalOnMissingBean
    public MqttClient mqttClient() {
        log.info("Bean '{}' has been injected", MqttClient.class.getName());
        MqttClient client = new MqttClient(properties);

        // The filter sends an empty map to orElseGet, so the default topic is used only when no
        // bean carries MqttListener at all. If annotated beans exist but none is a
        // ResponseCallback, the map branch still runs and no topic is set.
        Optional.of(applicationContext.getBeansWithAnnotation(MqttListener.class))
                .filter(MapUtils::isNotEmpty)
                .map((map) -> {
                    map.values()
                            .stream()
                            .filter((bean) -> bean instanceof ResponseCallback)
                            .forEach((bean) -> {
                                // For a proxied bean, the annotation is read from the target
                                // class, because the proxy class itself may not carry it.
                                Class<?> clazz = AopUtils.isAopProxy(bean) ? AopUtils.getTargetClass(bean) : bean.getClass();
                                MqttListener annotation = clazz.getAnnotation(MqttListener.class);

                                client.topic(annotation.topic())
                                        .mqttQoS(annotation.qos().value())
                                        .callback((ResponseCallback) bean);
                            });
                    return client;
                })
                .orElseGet(() -> {
                    //subscribe default topic
                    client.topic(properties.getMqtt().getTopic());
                    return client;
                });

        // Connect is called only after every topic, QoS and callback has been set on the client.
        client.connect();

        return client;
    }

    @Override
    public void destroy() {
        // The client is looked up in the context rather than taken from a field, so this also
        // reaches a MqttClient bean that replaced the one built above.
        applicationContext.getBean(MqttClient.class).destroy();
    }
}
