/*
 * Binds spring.data.elasticsearch settings to the cluster name and the cluster nodes, both strings
 * left null when unset.
 */
package com.bravara.iot.server.config.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * ElasticSearch属性
 */
@Data
@ConfigurationProperties(ElasticSearchProperties.ELASTICSEARCH_PREFIX)
public class ElasticSearchProperties {
    public static final String ELASTICSEARCH_PREFIX = "spring.data.elasticsearch";
    private String clusterName;
    private String clusterNodes;
}
