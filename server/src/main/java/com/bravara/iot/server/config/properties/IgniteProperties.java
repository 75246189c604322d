/*
 * Binds settings under spring.data.ignite: the thread pool size, the path and sizes for persistent
 * and non-persistent storage, and the broker's name, multicast group and static addresses.
 */
package com.bravara.iot.server.config.properties;

import lombok.Data;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Ignite属性
 */
@Data
@ConfigurationProperties(IgniteProperties.IGNITE_PREFIX)
public class IgniteProperties {
    public static final String IGNITE_PREFIX = "spring.data.ignite";
    // 线程池容量
    private int threadPoolSize = IgniteConfiguration.DFLT_SYSTEM_CORE_THREAD_CNT;
    // 持久化-储存路径
    private String persistenceStorePath;
    // 持久化-初始大小
    private long persistenceInitialSize;
    // 持久化-最大大小
    private long persistenceMaxSize;
    // 非持久化-初始大小
    private long NotPersistenceInitialSize;
    // 非持久化-最大大小
    private long NotPersistenceMaxSize;
    // 服务注册
    private Broker broker;

    @Data
    public static class Broker {
        private String name;
        private boolean enableMulticastGroup;
        private String multicastGroup;
        /**
         * Defaults to an empty array, so an unset list reads as no addresses rather than null.
         */
        private String[] staticIpAddresses = {};
    }
}
