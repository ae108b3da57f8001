package com.pb.spectrum.component.api.index.elasticsearch;

import com.pb.spectrum.api.index.RestClientFactory;
import com.pb.spectrum.component.api.index.elasticsearch.index.IndexSettings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;

/**
 * Wires a Client as the example does, against the embedded node.
 */
public abstract class ElasticsearchTestBase {

    /**
     * Shared by every test in the class. The node lives for the whole JVM, so each test uses its
     * own index name.
     */
    protected static Client client;

    @BeforeClass
    public static void wireClient() throws Exception {
        client = ClientExample.wire(new RestClientFactory(EmbeddedElasticsearch.url()));
    }

    /**
     * Creates the index with a keyword field "name", an analyzed text field "addr#city" and an
     * integer field "age", one shard and no replica.
     */
    protected static void createIndex(String indexName) {
        Map<String, Map<String, Object>> fields = new LinkedHashMap<>();
        fields.put("name", field("keyword", null));
        // The analyzer is given in upper case, and the server reports it back as "standard".
        fields.put("addr#city", field("text", "STANDARD"));
        fields.put("age", field("integer", null));
        client.createIndex(indexName, new IndexSettings(1, 0), fields);
    }

    protected static Map<String, Object> field(String type, String analyzer) {
        Map<String, Object> field = new HashMap<>();
        field.put("type", type);
        field.put("analyzer", analyzer);
        return field;
    }

    protected static Map<String, Object> doc(Object... keysAndValues) {
        Map<String, Object> doc = new LinkedHashMap<>();
        // Reads alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key. Insertion order is kept.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            doc.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return doc;
    }
}
