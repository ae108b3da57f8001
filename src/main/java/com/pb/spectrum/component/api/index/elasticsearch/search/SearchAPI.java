package com.pb.spectrum.component.api.index.elasticsearch.search;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Search operations over the REST client; implementations throw unchecked exceptions on failure.
 */
public interface SearchAPI {

    /**
     * With a scroll request, the results' scroll id feeds getScrollData and, once done,
     * clearScroll.
     */
    SearchResults search(SearchRequest searchRequest);

    /**
     * Returns the next page of the scroll started by an earlier search.
     */
    SearchResults getScrollData(String scrollId);

    /**
     * Frees the server's scroll context before its keep-alive runs out.
     */
    void clearScroll(String scrollId);

    /**
     * Returns the counts of the values of the column and the stats over those counts.
     */
    JsonNode getPipelineAggregation(String indexName, String column);
}
