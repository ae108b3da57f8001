package com.pb.spectrum.api.index;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;

/**
 * Makes the low-level REST client for the server at the given URL, such as
 * "http://127.0.0.1:9200", on the first call and hands back the same client after.
 */
public class RestClientFactory {

    private final String url;
    private RestClient client;

    public RestClientFactory(String url) {
        this.url = url;
    }

    /**
     * Synchronized so that concurrent first calls build only one client. A failed build leaves
     * client null, so the next call tries again.
     */
    public synchronized RestClient getClient() throws RestClientException {
        if (client == null) {
            try {
                client = RestClient.builder(HttpHost.create(url)).build();
            } catch (RuntimeException e) {
                throw new RestClientException("Cannot make a REST client for " + url, e);
            }
        }
        return client;
    }
}
