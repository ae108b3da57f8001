/*
 * Sends every search operation as a JSON body through one helper, perform, which gets the client
 * from the factory on each call. It turns an error-status reply into ClientResponseException and
 * any other I/O or client-creation failure into ClientException. search and getScrollData both
 * read the reply with getSearchResults, so a first page and each later scroll page have the same
 * shape. getPipelineAggregation reads the reply itself and keeps only its aggregations node. Both
 * setters must be called before any operation, because the fields are used without a null check.
 */
package com.pb.spectrum.component.api.index.elasticsearch.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.index.RestClientException;
import com.pb.spectrum.api.index.RestClientFactory;
import com.pb.spectrum.component.api.index.elasticsearch.ClientException;
import com.pb.spectrum.component.api.index.elasticsearch.ClientResponseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds search, scroll and aggregation requests by hand and maps non-2xx results and I/O errors
 * to ClientException or ClientResponseException. A scroll is kept alive for one minute between
 * pages.
 */
public class SearchApiImpl implements SearchAPI {

    private final static Logger logger = LoggerFactory.getLogger(SearchApiImpl.class);

    /**
     * Package-private, unlike the mapper. When wired as the example does, the same factory is set
     * on all three APIs, so they share one client.
     */
    RestClientFactory restClientFactory;

    private ObjectMapper objectMapper;

    public void setRestClientFactory(RestClientFactory restClientFactory) {
        this.restClientFactory = restClientFactory;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public SearchResults search(SearchRequest searchRequest) {
        logger.debug("search({}, {})", searchRequest.getIndexName(), searchRequest.getTypeName());
        // For index "cities", type "cities_type" and scroll true, the endpoint is
        // "/cities/cities_type/_search?scroll=1m". The names go into the path as they stand.
        String endpoint = "/" + searchRequest.getIndexName() + "/" + searchRequest.getTypeName() + "/_search"
                + (searchRequest.isScroll() ? "?scroll=1m" : "");
        try {
            // Jackson writes the Search object, so its annotations decide the body. The
            // IOException caught below can come from that writing or from reading the reply.
            return getSearchResults(perform("POST", endpoint, objectMapper.writeValueAsString(searchRequest.getSearch())));
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

    @Override
    public SearchResults getScrollData(String scrollId) {
        try {
            // Writing the id through the mapper quotes and escapes it as a JSON string, so a
            // scroll id of abc becomes "abc" in the body.
            String json = "{\"scroll\":\"1m\",\"scroll_id\":" + objectMapper.writeValueAsString(scrollId) + "}";
            return getSearchResults(perform("POST", "/_search/scroll", json));
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

    @Override
    public void clearScroll(String scrollId) {
        try {
            // The id goes inside an array. The reply body is not read, so success only means that
            // perform threw nothing.
            perform("DELETE", "/_search/scroll", "{\"scroll_id\":[" + objectMapper.writeValueAsString(scrollId) + "]}");
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

    /**
     * A terms aggregation "frequency" over the column and a stats_bucket aggregation
     * "frequency_stats" over its bucket counts; returns the reply's "aggregations" node.
     */
    @Override
    public JsonNode getPipelineAggregation(String indexName, String column) {
        try {
            // For column "name" the body is
            // {"size":0,"aggs":{"frequency":{"terms":{"field":"name"}},"frequency_stats":{"stats_bucket":{"buckets_path":"frequency>_count"}}}}.
            // Size 0 asks for no hits, only aggregations.
            String json = "{\"size\":0,\"aggs\":{"
                    + "\"frequency\":{\"terms\":{\"field\":" + objectMapper.writeValueAsString(column) + "}},"
                    + "\"frequency_stats\":{\"stats_bucket\":{\"buckets_path\":\"frequency>_count\"}}}}";
            // Unlike search, the path names only the index, with no type.
            Response response = perform("POST", "/" + indexName + "/_search", json);
            // get returns null, not a missing node, when the reply has no aggregations field.
            return objectMapper.readValue(response.getEntity().getContent(), JsonNode.class).get("aggregations");
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

    /**
     * ResponseException must be caught before IOException because it is a subclass of it. The
     * low-level client throws it for a reply with an error status.
     */
    private Response perform(String method, String endpoint, String json) {
        try {
            HttpEntity httpEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
            // The request carries no query parameters and no extra headers.
            return restClientFactory.getClient().performRequest(method, endpoint, Collections.emptyMap(), httpEntity, new Header[0]);
        } catch (ResponseException e) {
            throw new ClientResponseException(e);
        } catch (IOException | RestClientException e) {
            throw new ClientException(e);
        }
    }

    // Reads the total, each hit's source and the scroll id, which is null without a scroll.
    private SearchResults getSearchResults(Response response) throws IOException {
        // path yields a missing node instead of null. A reply without hits therefore gives an
        // empty list and a total of 0, and asText(null) gives null when there is no _scroll_id.
        JsonNode jsonNode = objectMapper.readValue(response.getEntity().getContent(), JsonNode.class);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (JsonNode hit : jsonNode.path("hits").path("hits")) {
            // Only _source is kept. Each hit's id, score and other metadata are dropped.
            hits.add(objectMapper.convertValue(hit.get("_source"), Map.class));
        }
        return new SearchResults(jsonNode.path("hits").path("total").asLong(), hits,
                jsonNode.path("_scroll_id").asText(null));
    }
}
