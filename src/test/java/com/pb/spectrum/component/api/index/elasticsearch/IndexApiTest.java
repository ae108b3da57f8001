/*
 * Checks the index operations of Client: whether an index and type exist, the listed mapping,
 * added fields, the hash and dot name maps, counts and stats, and closing and deleting. Each test
 * uses its own index. Names such as "nobody" are never created, so they show the answers for a
 * missing index: false, or null from listFields and from both name maps.
 */
package com.pb.spectrum.component.api.index.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IndexApiTest extends ElasticsearchTestBase {

    @Test
    public void createsIndexWithSettingsAndMappings() {
        createIndex("people");

        assertTrue(client.indexExists("people"));
        assertFalse(client.indexExists("nobody"));
        // createIndex takes no type name, yet "people_type" exists, so the type is named after the
        // index plus "_type".
        assertTrue(client.typeExists("people", "people_type"));
        assertFalse(client.typeExists("people", "other_type"));

        HashMap<String, HashMap<String, Object>> fields = client.listFields("people", "people_type");
        assertEquals("keyword", fields.get("name").get("type"));
        assertEquals("integer", fields.get("age").get("type"));
        assertEquals("text", fields.get("addr#city").get("type"));
        // The analyzer was given as "STANDARD" and comes back lower-case from the mapping.
        assertEquals("standard", fields.get("addr#city").get("analyzer"));
        // One shard and no replica give a _shards total of 1.
        assertEquals("1", client.getIndexStats("people").path("_shards").path("total").asText());
    }

    @Test
    public void addFieldExtendsMappingAndReportsRefusal() {
        createIndex("extended");

        // A new field returns true. A refused change returns false instead of throwing.
        assertTrue(client.addField("extended", "extended_type", Collections.singletonMap("zip", field("keyword", null))));
        assertEquals("keyword", client.listFields("extended", "extended_type").get("zip").get("type"));
        // The server refuses to change the type of an existing field.
        assertFalse(client.addField("extended", "extended_type", Collections.singletonMap("age", field("keyword", null))));
        assertNull(client.listFields("nobody", "nobody_type"));
    }

    @Test
    public void mapsFieldNamesBetweenHashAndDotForm() {
        createIndex("mapped");

        Map<String, String> hashToDot = client.populateFieldsMapHashToDot("mapped", "mapped_type");
        Map<String, String> dotToHash = client.populateFieldsMapDotToHash("mapped", "mapped_type");
        assertEquals(Collections.singletonMap("addr#city", "addr.city"), hashToDot);
        assertEquals(Collections.singletonMap("addr.city", "addr#city"), dotToHash);
        assertNull(client.populateFieldsMapHashToDot("nobody", "nobody_type"));
        assertNull(client.populateFieldsMapDotToHash("nobody", "nobody_type"));
    }

    @Test
    public void countsDocumentsAfterRefresh() {
        createIndex("counted");
        // Passes false, so the count below is checked only after refreshIndex.
        client.persist("counted", "counted_type", 1, doc("name", "a"), false);
        client.persist("counted", "counted_type", 2, doc("name", "b"), false);

        client.refreshIndex("counted");

        assertEquals(2, client.getIndexDocCount("counted"));
        // Stats report the same count under _all.primaries.docs.count.
        assertEquals(2, client.getIndexStats("counted").path("_all").path("primaries").path("docs").path("count").asLong());
    }

    @Test
    public void closesAndDeletesIndex() {
        createIndex("closed");

        client.closeIndex("closed");
        try {
            // Counting documents in a closed index fails with ClientException.
            client.getIndexDocCount("closed");
            fail("a closed index is not searched");
        } catch (ClientException expected) {
        }
        client.deleteIndex("closed");

        assertFalse(client.indexExists("closed"));
    }
}
