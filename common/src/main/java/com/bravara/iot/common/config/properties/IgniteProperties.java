/*
 * Holds the Ignite settings bound under the spring.data.ignite prefix, and Lombok's @Data supplies
 * the accessors that IgniteAutoConfiguration reads. Memory sizes are in megabytes, and zero, the
 * default, keeps Ignite's own size. Broker holds the node name and the discovery choice: multicast
 * group or a static address list.
 */
package com.bravara.iot.common.config.properties;

import lombok.Data;

import org.apache.ignite.configuration.IgniteConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Ignite配置属性
 */
@Data
@ConfigurationProperties(IgniteProperties.IGNITE_PREFIX)
public class IgniteProperties {
    public static final String IGNITE_PREFIX = "spring.data.ignite";

    /**
     * Ignite系统线程池大小
     */
    private int threadPoolSize = IgniteConfiguration.DFLT_SYSTEM_CORE_THREAD_CNT;

    /**
     * Ignite存储路径(持久化)
     */
    private String persistenceStorePath;

    /**
     * Ignite初始化大小(持久化)
     */
    private long persistenceInitialSize;

    /**
     * Ignite最大大小(持久化)
     */
    private long persistenceMaxSize;

    /**
     * Ignite初始化大小(不持久化)
     */
    private long NotPersistenceInitialSize;

    /**
     * Ignite最大大小(不持久化)
     */
    private long NotPersistenceMaxSize;

    /**
     * Has no default, so the broker section must be configured before the Ignite node can start.
     */
    private Broker broker;

    @Data
    public static class Broker {
        private String name;
        private boolean enableMulticastGroup;
        private String multicastGroup;
        private String[] staticIpAddresses = new String[]{};
    }
}
