package com.bravara.iot.stubs;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeValidationException;
import org.elasticsearch.transport.Netty4Plugin;

import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonList;

/**
 * Stand-in for the Elasticsearch server, which can't be had here: a real single-node
 * Elasticsearch started in this JVM, with its transport protocol on loopback, where the server's
 * TransportClient stores its spans.
 */
public class ElasticsearchServer extends Node {
    public static final String CLUSTER_NAME = "elasticsearch";

    private ElasticsearchServer(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, emptyMap(), null, () -> settings.get("node.name")),
                singletonList(Netty4Plugin.class), true);
    }

    /**
     * Starts a node that keeps its data under home and takes transport connections on port.
     */
    public static Node start(String home, int port) throws NodeValidationException {
        return new ElasticsearchServer(Settings.builder()
                .put("path.home", home)
                .put("path.data", home + "/data")
                .put("cluster.name", CLUSTER_NAME)
                .put("node.name", "iot-span-store")
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("transport.port", port)
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .build()).start();
    }

    /**
     * Arguments: the data folder (default elasticsearch) and the transport port (default 9300).
     */
    public static void main(String[] args) throws NodeValidationException, InterruptedException {
        String home = args.length > 0 ? args[0] : "elasticsearch";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9300;
        start(home, port);
        System.out.println("Elasticsearch stand-in started, transport on 127.0.0.1:" + port);
        // The node's threads are daemons: wait here so the JVM stays up until it is stopped.
        Thread.currentThread().join();
    }
}
