/*
 * Exercises the document operations of Client against the embedded node, each test on an index
 * name of its own. persistsVisiblyAndReadsBack counts 1 right after a persist with true and no
 * refresh. The bulk tests show outcomes per item: one bad record fails alone while the rest are
 * stored, and the failed item reports its position, status and a reason naming the field. The last
 * test shows how a refused call surfaces, with the server's error type and reason parsed.
 */
package com.pb.spectrum.component.api.index.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.component.api.index.elasticsearch.document.CreateRequest;
import com.pb.spectrum.component.api.persistence.index.search.Search;
import com.pb.spectrum.component.api.persistence.index.search.SimpleQueryString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DocumentApiTest extends ElasticsearchTestBase {

    @Test
    public void persistsVisiblyAndReadsBack() {
        createIndex("stored");

        // Passing true lets the count below see the document with no refreshIndex call. The index
        // tests pass false and refresh before counting.
        client.persist("stored", "stored_type", "k1", doc("name", "ann", "age", 30), true);

        assertEquals(doc("name", "ann", "age", 30), client.getDocument("stored", "k1"));
        assertEquals(1, client.getIndexDocCount("stored"));
    }

    @Test
    public void upsertCreatesAbsentAndKeepsExisting() {
        createIndex("upserted");

        // The id is given as the number 1 but read back as the string "1".
        client.upsert("upserted", "upserted_type", 1, doc("name", "first"));
        client.upsert("upserted", "upserted_type", 1, doc("name", "second"));

        // The second upsert left "first" in place, so upsert writes only when the id is absent.
        assertEquals(doc("name", "first"), client.getDocument("upserted", "1"));
    }

    @Test
    public void deletesById() {
        createIndex("deleted");
        client.persist("deleted", "deleted_type", 1, doc("name", "a"), true);

        client.delete("deleted", "deleted_type", 1, true);

        assertEquals(0, client.getIndexDocCount("deleted"));
        try {
            // Deleting the id again gets an error status from the server. It surfaces as
            // ClientResponseException rather than as a return value.
            client.delete("deleted", "deleted_type", 1, true);
            fail("a missing id is refused");
        } catch (ClientResponseException expected) {
        }
    }

    @Test
    public void deletesTheDocumentsASearchMatches() {
        createIndex("searched");
        client.persist("searched", "searched_type", 1, doc("name", "drop"), true);
        client.persist("searched", "searched_type", 2, doc("name", "drop"), true);
        client.persist("searched", "searched_type", 3, doc("name", "keep"), true);

        // The query "drop" on name matches documents 1 and 2. Both are removed, leaving a count of
        // 1.
        client.delete("searched", "searched_type", new Search(new SimpleQueryString("drop", new String[]{"name"}, null, null), null, null), true);

        assertEquals(1, client.getIndexDocCount("searched"));
        assertEquals("keep", client.getDocument("searched", "3").get("name"));
    }

    @Test
    public void bulkOverwriteRenamesDotFieldsAndFailsBadRecordsAlone() {
        createIndex("loaded");
        // Built from the mapping made by createIndex, so it holds "addr.city" -> "addr#city".
        Map<String, String> dotToHash = client.populateFieldsMapDotToHash("loaded", "loaded_type");

        // Record 0 carries "addr.city", which is renamed on the way in. Record 1 sets the integer
        // field age to "old", and the server rejects that item alone.
        BulkResponse response = client.bulk(new CreateRequest("loaded", "loaded_type", "name", "OVERWRITE",
                records(doc("name", "a", "addr.city", "york", "age", 1), doc("name", "b", "age", "old")), dotToHash));

        assertTrue(response.hasFailures());
        assertFalse(response.getItems()[0].isFailed());
        assertTrue(response.getItems()[1].isFailed());
        assertEquals(1, response.getItems()[1].getItemId());
        // 400 is the status of the one failed item, not of the whole bulk call.
        assertEquals(400, (int) response.getItems()[1].getStatus());
        assertTrue(response.getItems()[1].getFailureMessage().contains("[age]"));
        // The stored source has the hash-form key and age as the number 1. Maps compare without
        // regard to key order.
        assertEquals(doc("name", "a", "age", 1, "addr#city", "york"), client.getDocument("loaded", "a"));
    }

    @Test
    public void bulkAppendMergesAndDeleteRemoves() {
        createIndex("merged");
        client.persist("merged", "merged_type", "a", doc("name", "a", "age", 1), true);
        client.persist("merged", "merged_type", "b", doc("name", "b"), true);

        // APPEND keyed on "name" merges "addr#city" into document "a" and keeps its age, and it
        // creates "c". dotFieldsMap is null because the record already uses the hash form.
        BulkResponse appended = client.bulk(new CreateRequest("merged", "merged_type", "name", "APPEND",
                records(doc("name", "a", "addr#city", "york"), doc("name", "c")), null));
        // DELETE removes by the id taken from each record's "name", here "b".
        BulkResponse deleted = client.bulk(new CreateRequest("merged", "merged_type", "name", "DELETE",
                records(doc("name", "b")), null));

        assertFalse(appended.hasFailures());
        assertFalse(deleted.hasFailures());
        assertEquals(doc("name", "a", "age", 1, "addr#city", "york"), client.getDocument("merged", "a"));
        assertEquals(doc("name", "c"), client.getDocument("merged", "c"));
        // The count of 2 is checked only after a refresh, unlike the getDocument reads above it.
        client.refreshIndex("merged");
        assertEquals(2, client.getIndexDocCount("merged"));
    }

    @Test
    public void serverRefusalCarriesParsedError() {
        createIndex("refused");
        try {
            // A second create with the same name is refused with 400. The reply's error body is
            // parsed into type and reason.
            createIndex("refused");
            fail("an existing index is refused");
        } catch (ClientResponseException e) {
            assertEquals(400, e.getResponse().getStatus());
            assertEquals("resource_already_exists_exception", e.getResponse().getError().getType());
            assertTrue(e.getResponse().getError().getReason().contains("refused"));
        }
        try {
            // An empty record list still makes a bulk call. The server refuses it with 400, so no
            // empty BulkResponse comes back.
            client.bulk(new CreateRequest("refused", "refused_type", "name", "OVERWRITE", Collections.emptyList(), null));
            fail("an empty bulk is refused");
        } catch (ClientResponseException e) {
            assertEquals(400, e.getResponse().getStatus());
        }
    }

    @SafeVarargs
    private static List<Map<String, Object>> records(Map<String, Object>... records) {
        // Copies into an ArrayList, which, unlike the fixed-size view from Arrays.asList, can be
        // added to or removed from.
        return new ArrayList<>(Arrays.asList(records));
    }
}
