/*
 * Gives tests one running node, started lazily. The first url() call builds the settings, starts
 * the node, waits for the cluster and stores the bound http address; later calls return the stored
 * URL. repoPath() calls url() first so the folder exists before it is returned. Both methods are
 * synchronized on the class, so callers that race on the first call still start only one node.
 */
package com.pb.spectrum.component.api.index.elasticsearch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * One real Elasticsearch 6.8.23 node per JVM, started in-process on loopback on first use, with
 * its home and snapshot repository folder under target/. Its threads are daemon threads.
 */
public final class EmbeddedElasticsearch {

    private static Node node;
    private static Path repoPath;
    private static String url;

    private EmbeddedElasticsearch() {
    }

    /**
     * The node's http URL, such as "http://127.0.0.1:9250".
     */
    public static synchronized String url() throws Exception {
        if (node == null) {
            // Each JVM gets a new temporary folder under target/, so the node does not reuse data
            // left by an earlier run.
            Path home = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "elasticsearch");
            repoPath = Files.createDirectories(home.resolve("repo"));
            // The port settings are ranges, so the node binds the first free port in each, such as
            // 9250 if it is free. The http address is therefore read back below, not assumed.
            Settings settings = Settings.builder()
                    .put("path.home", home.toString())
                    .put("path.repo", repoPath.toString())
                    .put("cluster.name", "embedded")
                    .put("transport.type", "netty4")
                    .put("http.type", "netty4")
                    .put("discovery.type", "single-node")
                    .put("network.host", "127.0.0.1")
                    .put("http.port", "9250-9299")
                    .put("transport.tcp.port", "9350-9399")
                    .build();
            // The anonymous subclass overrides registerDerivedNodeNameWithLogger with an empty
            // body, so the node name is not registered with the logger.
            node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, null),
                    Arrays.asList(Netty4Plugin.class, ReindexPlugin.class), true) {
                @Override
                protected void registerDerivedNodeNameWithLogger(String name) {
                }
            };
            node.start();
            // Blocks until the cluster reports at least yellow, so the first request does not
            // reach a node that is not ready.
            node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
            // The publish address gives the port the node actually bound within 9250-9299.
            TransportAddress address = node.injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress();
            url = "http://" + address.getAddress() + ":" + address.getPort();
        }
        return url;
    }

    /**
     * The folder under the node's path.repo where snapshot repositories may be made.
     */
    public static synchronized Path repoPath() throws Exception {
        url();
        return repoPath;
    }
}
