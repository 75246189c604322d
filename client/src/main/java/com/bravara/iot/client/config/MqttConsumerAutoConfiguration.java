/*
 * Builds one MqttClient bean, only when some bean carries MqttListener and no other MqttClient
 * bean exists. The context stored by setApplicationContext is read inside mqttClient() to find
 * listener beans and the NettyProperties bean, so it must be set before the factory method runs.
 * For each listener bean, the bean is checked to be a ResponseCallback, wrapped in a
 * MessageConsumerService, connected, and subscribed to the annotation's topics at the annotation's
 * QoS.
 */
package com.bravara.iot.client.config;

import com.bravara.iot.client.MqttClient;
import com.bravara.iot.client.config.annotation.MqttListener;
import com.bravara.iot.client.service.MessageConsumerService;
import com.bravara.iot.common.config.properties.NettyProperties;
import com.bravara.iot.common.model.mqtt.SubscribeMessage;
import com.bravara.iot.common.service.ResponseCallback;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnBean(annotation = MqttListener.class)
public class MqttConsumerAutoConfiguration implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(MqttConsumerAutoConfiguration.class);

    private ConfigurableApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        // The cast requires a ConfigurableApplicationContext; any other ApplicationContext type
        // fails here with a ClassCastException.
        this.applicationContext = (ConfigurableApplicationContext) applicationContext;
    }

    @Bean
    @ConditionalOnMissingBean
    public MqttClient mqttClient() {
        MqttClient client = new MqttClient();
        // Keys are bean names and values are the bean instances, which may be AOP proxies.
        Map<String, Object> beanMap = applicationContext.getBeansWithAnnotation(MqttListener.class);
        Optional.of(beanMap).ifPresent(map -> {
            beanMap.forEach((name, bean) -> {
                // The target class behind any proxy is used so that the MqttListener annotation is
                // read from the real class.
                Class<?> clazz = AopUtils.getTargetClass(bean);
                if (!ResponseCallback.class.isAssignableFrom(bean.getClass())) {
                    // Throwing here aborts creation of the MqttClient bean, so one listener that
                    // is not a callback stops the whole client.
                    throw new IllegalStateException(clazz + " is not instance of " + ResponseCallback.class.getName());
                }
                MqttListener annotation = clazz.getAnnotation(MqttListener.class);
                String[] topics = annotation.topic();
                // This runs once per listener bean, in map iteration order, so the same client
                // gets messageService and connect called again for each listener.
                client.messageService(new MessageConsumerService((ResponseCallback) bean))
                        .connect(applicationContext.getBean(NettyProperties.class));
                // ArrayUtils.isNotEmpty is false for both a null and an empty array, so a listener
                // without topics connects but never subscribes.
                if (ArrayUtils.isNotEmpty(topics)) {
                    // For example, topics {"a","b"} with QoS 1 give two SubscribeMessages, each
                    // with QoS value 1, sent together in one subscribe call.
                    client.subscribe(Arrays.stream(topics)
                            .map(s -> new SubscribeMessage().mqttQoS(annotation.qos().value()).topicName(s))
                            .collect(Collectors.toList())
                            .toArray(new SubscribeMessage[topics.length]));
                }
            });
        });
        return client;
    }
}
