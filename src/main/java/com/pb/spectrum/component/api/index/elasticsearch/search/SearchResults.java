package com.pb.spectrum.component.api.index.elasticsearch.search;

import java.util.List;
import java.util.Map;

/**
 * One page of hits: the total number of matches, the source of each hit on this page, and the
 * scroll id when the search asked for a scroll.
 */
public class SearchResults {

    /**
     * Counts matches over the whole search, not this page. With size 1 and two matches, total is 2
     * while hits holds one entry.
     */
    private long total;
    private List<Map<String, Object>> hits;
    private String scrollId;

    public SearchResults(long total, List<Map<String, Object>> hits, String scrollId) {
        this.total = total;
        this.hits = hits;
        this.scrollId = scrollId;
    }

    public long getTotal() {
        return total;
    }

    public List<Map<String, Object>> getHits() {
        return hits;
    }

    public String getScrollId() {
        return scrollId;
    }
}
