/*
 * Builds the Elasticsearch side of message recording: a transport client for the configured
 * cluster name and nodes, the index name "iot-span" as a String bean, and the IdGenerator bean.
 * PublishHandler uses all three to index one span per subscriber of each message.
 */
package com.bravara.iot.server.config;

import com.bravara.cloud.kit.IdGenerator;
import com.bravara.iot.server.config.properties.ElasticSearchProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * ElasticSearch配置：消息记录（ImSpan）的存储
 */
@Configuration
@EnableConfigurationProperties(ElasticSearchProperties.class)
public class ElasticSearchConfiguration {
    /**
     * clusterNodes is a comma separated list of host:port transport addresses.
     */
    @Bean
    public TransportClient transportClient(ElasticSearchProperties properties) throws UnknownHostException {
        TransportClient client = new PreBuiltTransportClient(
                Settings.builder().put("cluster.name", properties.getClusterName()).build());
        // A value like "es1:9300, es2:9300" yields two transport addresses, since spaces around
        // each entry are trimmed. An entry without ":port" or with a non-numeric port throws, and
        // an unresolvable host throws UnknownHostException; either fails bean creation and so
        // context startup.
        for (String node : properties.getClusterNodes().split(",")) {
            String[] address = node.trim().split(":");
            client.addTransportAddress(new TransportAddress(InetAddress.getByName(address[0]), Integer.parseInt(address[1])));
        }
        return client;
    }

    @Bean
    public String spanIndexName() {
        return "iot-span";
    }

    @Bean
    public IdGenerator idGenerator() {
        return new IdGenerator();
    }
}
