/*
 * Runs a snapshot round trip on the embedded Elasticsearch. It snapshots a two-document index into
 * an fs repository, deletes one document, and expects the restore to bring the count back to two.
 * Snapshot and restore finish asynchronously, so each is polled until it reports completion.
 */
package com.pb.spectrum.component.api.index.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class SnapshotTest extends ElasticsearchTestBase {

    @Test
    public void createsRepositoryAndSnapshotsThenRestores() throws Exception {
        String location = EmbeddedElasticsearch.repoPath().resolve("r1").toString();
        assertFalse(client.repoExists("r1"));
        client.createSnapshotRepo("r1", location, "fs");
        assertTrue(client.repoExists("r1"));
        assertEquals(location, client.getRepositoryPath("r1"));

        createIndex("archived");
        client.persist("archived", "archived_type", 1, doc("name", "a"), true);
        client.persist("archived", "archived_type", 2, doc("name", "b"), true);
        client.createSnapshot("r1", "s1", "archived", false);
        // Polls until state is SUCCESS, so the listing sees a finished snapshot.
        await(() -> "SUCCESS".equals(client.getSnapshot("r1", "s1").get("state")));
        List<Map> snapshots = client.getSnapshots("r1");
        assertEquals(1, snapshots.size());
        assertEquals("s1", snapshots.get(0).get("snapshot"));
        assertNull(client.getSnapshot("r1", "missing"));

        client.delete("archived", "archived_type", 1, true);
        // Elasticsearch will not restore over an open index, so the index is closed first.
        client.closeIndex("archived");
        client.restoreSnapshot("r1", "s1", "archived", false);
        await(() -> restoredShardsDone(client.getRestoreStatus()));
        // A count of two shows that the snapshot copy undid the deletion of document 1.
        assertEquals(2, client.getIndexDocCount("archived"));

        client.deleteSnapshot("r1", "s1");
        assertTrue(client.getSnapshots("r1").isEmpty());
    }

    /**
     * The status is keyed by index name, and a null entry means no restore has been reported yet.
     * An empty shard list passes allMatch.
     */
    private static boolean restoredShardsDone(Map status) {
        Map archived = (Map) status.get("archived");
        return archived != null && ((List<Map>) archived.get("shards")).stream()
                .allMatch(shard -> "SNAPSHOT".equals(shard.get("type")) && "DONE".equals(shard.get("stage")));
    }

    /**
     * Polls up to 300 times, 100 ms apart (about 30 s), then asserts once more so a timeout fails
     * the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
