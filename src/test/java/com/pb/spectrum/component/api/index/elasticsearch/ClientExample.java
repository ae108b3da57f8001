/*
 * Runs end to end against the embedded node with one RestClientFactory shared through wire. It
 * creates the index, reads the dot-to-hash map from the new mapping and bulk-loads with it. It
 * then refreshes so the records can be searched, queries and aggregates, and finally deletes the
 * index and closes the shared client. wire is reused by the tests, so they get the same wiring.
 */
package com.pb.spectrum.component.api.index.elasticsearch;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.index.RestClientFactory;
import com.pb.spectrum.component.api.index.elasticsearch.document.CreateRequest;
import com.pb.spectrum.component.api.index.elasticsearch.document.DocumentApiImpl;
import com.pb.spectrum.component.api.index.elasticsearch.index.IndexApiImpl;
import com.pb.spectrum.component.api.index.elasticsearch.index.IndexSettings;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchApiImpl;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchRequest;
import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.api.persistence.index.search.SimpleQueryString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts an embedded node, wires a Client as a caller does, loads three records, searches them and
 * prints the hits and the frequency of one column.
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        RestClientFactory restClientFactory = new RestClientFactory(EmbeddedElasticsearch.url());
        Client client = wire(restClientFactory);

        Map<String, Map<String, Object>> fields = new HashMap<>();
        fields.put("id", property("keyword"));
        fields.put("name", property("text"));
        // The field is declared in hash form, while each record carries the dot form "addr.city".
        // The bulk call renames it through dotToHash.
        fields.put("addr#city", property("keyword"));
        client.createIndex("customers", new IndexSettings(1, 0), fields);

        List<Map<String, Object>> records = new ArrayList<>();
        records.add(record("1", "Ann Lee", "Boston"));
        records.add(record("2", "Bob Lee", "Boston"));
        records.add(record("3", "Cid Moe", "Denver"));
        // Must come after createIndex because the map is built from the index's mapping. Here only
        // "addr#city" holds a hash, so the map is "addr.city" -> "addr#city".
        Map<String, String> dotToHash = client.populateFieldsMapDotToHash("customers", "customers_type");
        // OVERWRITE with primary key "id" gives the documents ids "1", "2" and "3". The printed
        // BulkResponse shows the outcome of each item.
        System.out.println(client.bulk(new CreateRequest("customers", "customers_type", "id", "OVERWRITE", records, dotToHash)));
        // Without this refresh, the search just below might not yet see the bulk-loaded records.
        client.refreshIndex("customers");

        // Queries "lee" over "name" with no sort and at most 10 hits. Scroll is false, so no
        // scroll id comes back.
        Search search = new Search(new SimpleQueryString("lee", new String[]{"name"}, null, null), null, 10);
        System.out.println("hits: " + client.search(new SearchRequest("customers", "customers_type", search, false)).getHits());
        // Passes the hash-form name because that is the field's name in the mapping. For the three
        // records, the keyword buckets are Boston with 2 and Denver with 1.
        System.out.println("frequency of addr.city: " + client.getFrequencyAggregation("customers", "addr#city").path("frequency").path("buckets"));

        client.deleteIndex("customers");
        // The factory hands back its one client, so closing it here closes the client all three
        // APIs used.
        restClientFactory.getClient().close();
    }

    /**
     * Wires a Client as a caller does: one factory and one mapper set on the three APIs.
     */
    static Client wire(RestClientFactory restClientFactory) {
        // One mapper is set on all three APIs, alongside the one factory.
        ObjectMapper objectMapper = new ObjectMapper();
        IndexApiImpl indexApi = new IndexApiImpl();
        indexApi.setRestClientFactory(restClientFactory);
        indexApi.setObjectMapper(objectMapper);
        DocumentApiImpl documentApi = new DocumentApiImpl();
        documentApi.setRestClientFactory(restClientFactory);
        documentApi.setObjectMapper(objectMapper);
        SearchApiImpl searchApi = new SearchApiImpl();
        searchApi.setRestClientFactory(restClientFactory);
        searchApi.setObjectMapper(objectMapper);
        Client client = new Client();
        client.setIndexAPI(indexApi);
        client.setDocumentAPI(documentApi);
        client.setSearchAPI(searchApi);
        return client;
    }

    private static Map<String, Object> property(String type) {
        Map<String, Object> property = new HashMap<>();
        property.put("type", type);
        return property;
    }

    private static Map<String, Object> record(String id, String name, String city) {
        Map<String, Object> record = new HashMap<>();
        record.put("id", id);
        record.put("name", name);
        // Dot form, as a caller's record carries it. The stored field becomes "addr#city" only
        // through the dotToHash map.
        record.put("addr.city", city);
        return record;
    }
}
