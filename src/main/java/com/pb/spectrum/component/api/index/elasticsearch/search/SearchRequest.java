package com.pb.spectrum.component.api.index.elasticsearch.search;

import com.pb.spectrum.component.api.persistence.index.search.Search;

/**
 * A search of one index type; with scroll true the results carry a scroll id for the next pages.
 */
public class SearchRequest {

    private String indexName;
    private String typeName;
    private Search search;
    /**
     * When true, the endpoint gets "?scroll=1m" and the first page returns a scroll id.
     */
    private boolean scroll;

    /**
     * The type name goes into the search path right after the index name.
     */
    public SearchRequest(String indexName, String typeName, Search search, boolean scroll) {
        this.indexName = indexName;
        this.typeName = typeName;
        this.search = search;
        this.scroll = scroll;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getTypeName() {
        return typeName;
    }

    public Search getSearch() {
        return search;
    }

    public boolean isScroll() {
        return scroll;
    }
}
