/*
 * Loads three documents once for the class, then checks a sorted search with scroll paging and the
 * frequency aggregation over them. Both tests read the same "cities" index, so neither may change
 * its documents.
 */
package com.pb.spectrum.component.api.index.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchRequest;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchResults;
import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.api.persistence.index.search.SimpleQueryString;
import com.pb.spectrum.component.api.persistence.index.search.Sort;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class SearchApiTest extends ElasticsearchTestBase {

    @BeforeClass
    public static void loadCities() {
        createIndex("cities");
        // Two documents share name "a", and two have "york" in the analyzed text field, where
        // "north york" also matches "york".
        client.persist("cities", "cities_type", 1, doc("name", "a", "addr#city", "north york", "age", 30), true);
        client.persist("cities", "cities_type", 2, doc("name", "a", "addr#city", "york", "age", 40), true);
        client.persist("cities", "cities_type", 3, doc("name", "b", "addr#city", "boston", "age", 50), true);
    }

    @Test
    public void searchesSortedAndScrollsOn() {
        // Size 1 with scroll gives one hit per page. Sorting on age descending puts age 40 first
        // and age 30 on the next page.
        Search search = new Search(new SimpleQueryString("york", new String[]{"addr#city"}, null, null),
                Collections.singletonMap("age", new Sort(Sort.SortOrder.desc, Sort.Mode.max)), 1);

        SearchResults first = client.search(new SearchRequest("cities", "cities_type", search, true));
        // The total counts all matches, 2, though the page holds only 1.
        assertEquals(2, first.getTotal());
        assertEquals(Collections.singletonList(doc("name", "a", "addr#city", "york", "age", 40)), first.getHits());

        SearchResults second = client.getScrollData(first.getScrollId());
        assertEquals(1, second.getHits().size());
        assertEquals(30, second.getHits().get(0).get("age"));

        // After clearing, the same scroll id is refused with an error status.
        client.clearScroll(first.getScrollId());
        try {
            client.getScrollData(first.getScrollId());
            fail("a cleared scroll is refused");
        } catch (ClientResponseException expected) {
        }
    }

    @Test
    public void countsTheValuesOfAColumn() {
        JsonNode aggregations = client.getFrequencyAggregation("cities", "name");

        JsonNode buckets = aggregations.path("frequency").path("buckets");
        // Terms buckets are ordered by document count, so "a" with 2 comes before "b" with 1.
        assertEquals("a", buckets.path(0).path("key").asText());
        assertEquals(2, buckets.path(0).path("doc_count").asInt());
        assertEquals("b", buckets.path(1).path("key").asText());
        assertEquals(1, buckets.path(1).path("doc_count").asInt());
        // stats_bucket over the bucket counts 2 and 1 gives count 2 (the number of buckets) and
        // max 2.0.
        assertEquals(2, aggregations.path("frequency_stats").path("count").asInt());
        assertEquals(2.0, aggregations.path("frequency_stats").path("max").asDouble(), 0);
    }
}
