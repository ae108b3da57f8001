/*
 * Holds the outcome of an Elasticsearch bulk call: an overall failure flag and one
 * BulkItemResponse per reply item, in request order, as DocumentApiImpl.getBulkResponse fills it.
 */
package com.pb.spectrum.component.api.index.elasticsearch;

import java.util.Arrays;

public class BulkResponse {

    /**
     * True when the server's bulk reply reported errors; stays false when the reply has no errors
     * key.
     */
    private boolean hasFailures;
    /**
     * Null when the reply carried no items list.
     */
    private BulkItemResponse[] items;

    public boolean hasFailures() {
        return hasFailures;
    }

    public void setHasFailures(boolean hasFailures) {
        this.hasFailures = hasFailures;
    }

    public BulkItemResponse[] getItems() {
        return items;
    }

    public void setItems(BulkItemResponse[] items) {
        this.items = items;
    }

    /**
     * Arrays.toString prints "null" for an unset items array instead of throwing.
     */
    @Override
    public String toString() {
        return "BulkResponse{" +
                "hasFailures=" + hasFailures +
                ", items=" + Arrays.toString(items) +
                '}';
    }
}
