/*
 * Spring configuration that applies only when a bean carries EnableIgniteAutoConfiguration. It
 * starts one Ignite node with two memory regions: a non-persistent default region and a persistent
 * region. Nodes find each other by multicast or by a static address list, and the cluster is then
 * activated. Further beans expose messaging to the other nodes and three partitioned caches, all
 * in the persistent region. The bean methods call config() and ignite() directly; in a
 * @Configuration class, Spring turns these calls into lookups of the single container bean, so
 * only one node is started.
 */
package com.bravara.iot.common.config;

import com.bravara.iot.common.config.annotation.EnableIgniteAutoConfiguration;
import com.bravara.iot.common.config.properties.IgniteProperties;
import lombok.val;

import java.util.Arrays;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteMessaging;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.DataRegionConfiguration;
import org.apache.ignite.configuration.DataStorageConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.logger.slf4j.Slf4jLogger;
import org.apache.ignite.spi.checkpoint.cache.CacheCheckpointSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.multicast.TcpDiscoveryMulticastIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Ignite配置信息
 */
@Configuration
@ConditionalOnBean(annotation = EnableIgniteAutoConfiguration.class)
public class IgniteAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(IgniteAutoConfiguration.class);
    /**
     * Name of the cache in which the checkpoint SPI keeps its checkpoints.
     */
    private static final String DEFAULT_CACHE_NAME = "iot-cache-checkpoint";
    private static final String CACHE_REGION = "iot-cache-region";
    private static final String DATA_REGION = "iot-data-region";
    private static final String CACHE_SUBSCRIBE = "iot-cache-subscribe";
    private static final String CACHE_RETAINED = "iot-cache-retained";
    private static final String CACHE_MESSAGE = "iot-cache-message";

    @Bean(value = "igniteProperties")
    public IgniteProperties config() {
        return new IgniteProperties();
    }

    @Bean("igniteCache")
    public Ignite ignite() {
        // Broker settings are required: broker has no default value, so without them getBroker
        // returns null and the calls below throw.
        val brokerConfig = config().getBroker();

        // checkpoint
        CacheCheckpointSpi spi = new CacheCheckpointSpi();
        spi.setCacheName(DEFAULT_CACHE_NAME);

        // 数据缓存区，不需要持久化
        DataRegionConfiguration notPersistenceRegion = new DataRegionConfiguration().setPersistenceEnabled(false).setName(CACHE_REGION);
        // Sizes are given in megabytes and converted to bytes: 256 becomes 256 × 1024 × 1024 =
        // 268,435,456. A value of zero or less leaves Ignite's own default in place.
        if (config().getNotPersistenceInitialSize() > 0) {
            notPersistenceRegion.setInitialSize(config().getNotPersistenceInitialSize() * 1024 * 1024);
        }
        if (config().getNotPersistenceMaxSize() > 0) {
            notPersistenceRegion.setMaxSize(config().getNotPersistenceMaxSize() * 1024 * 1024);
        }

        // 数据区域，需要持久化
        DataRegionConfiguration persistenceRegion = new DataRegionConfiguration().setPersistenceEnabled(true).setName(DATA_REGION);
        if (config().getPersistenceInitialSize() > 0) {
            persistenceRegion.setInitialSize(config().getPersistenceInitialSize() * 1024 * 1024);
        }
        if (config().getPersistenceMaxSize() > 0) {
            persistenceRegion.setMaxSize(config().getPersistenceMaxSize() * 1024 * 1024);
        }

        // A local port range of 5 lets the node try its discovery port and the next four, so
        // several nodes can run on one host.
        TcpDiscoverySpi discoverySpi = new TcpDiscoverySpi().setLocalPortRange(5);
        if (brokerConfig.isEnableMulticastGroup()) {
            discoverySpi.setIpFinder(new TcpDiscoveryMulticastIpFinder().setMulticastGroup(brokerConfig.getMulticastGroup()));
        } else {
            // staticIpAddresses defaults to an empty array, so if multicast is off and no
            // addresses are set, the finder gets an empty list.
            discoverySpi.setIpFinder(new TcpDiscoveryVmIpFinder().setAddresses(Arrays.asList(brokerConfig.getStaticIpAddresses())));
        }
        // The non-persistent region is the default, so a cache that names no region lands there.
        // The three caches below name DATA_REGION and are therefore persisted under the storage
        // path.
        val ignite = Ignition.start(new IgniteConfiguration()
                .setCheckpointSpi(spi)
                .setIgniteInstanceName(brokerConfig.getName())
                .setGridLogger(new Slf4jLogger(LoggerFactory.getLogger("org.apache.ignite")))
                .setSystemThreadPoolSize(config().getThreadPoolSize())
                .setDataStorageConfiguration(
                        new DataStorageConfiguration()
                                .setDefaultDataRegionConfiguration(notPersistenceRegion)
                                .setDataRegionConfigurations(persistenceRegion)
                                .setStoragePath(config().getPersistenceStorePath())
                ).setDiscoverySpi(discoverySpi)
        );
        // A cluster with a persistent region starts inactive, and its caches cannot be used until
        // it is activated here.
        ignite.cluster().active(true);
        return ignite;
    }

    @Bean("igniteMessaging")
    public IgniteMessaging igniteMessaging() {
        // The message group covers only remote nodes, so messages sent through it do not come back
        // to this node.
        return ignite().message(ignite().cluster().forRemotes());
    }

    @Bean("igniteSubscribe")
    public IgniteCache igniteSubscribe() {
        // getOrCreateCache returns the cache of that name if it already exists in the cluster and
        // creates it otherwise. Each of the three cache beans differs only in its name.
        return ignite().getOrCreateCache(
                new CacheConfiguration()
                        .setDataRegionName(DATA_REGION)
                        .setCacheMode(CacheMode.PARTITIONED)
                        .setName(CACHE_SUBSCRIBE)
        );
    }

    @Bean("igniteRetained")
    public IgniteCache igniteRetained() {
        return ignite().getOrCreateCache(
                new CacheConfiguration()
                        .setDataRegionName(DATA_REGION)
                        .setCacheMode(CacheMode.PARTITIONED)
                        .setName(CACHE_RETAINED)
        );
    }

    @Bean("igniteMessage")
    public IgniteCache igniteMessage() {
        return ignite().getOrCreateCache(
                new CacheConfiguration()
                        .setDataRegionName(DATA_REGION)
                        .setCacheMode(CacheMode.PARTITIONED)
                        .setName(CACHE_MESSAGE)
        );
    }
}
