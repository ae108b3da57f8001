/*
 * Contract for single-document and bulk writes, reads and deletes on an index; DocumentApiImpl
 * implements it over HTTP and Client forwards to it.
 */
package com.pb.spectrum.component.api.index.elasticsearch.document;

import com.pb.spectrum.component.api.index.elasticsearch.BulkResponse;
import com.pb.spectrum.component.api.persistence.index.search.Search;

import java.util.Map;

public interface DocumentAPI {

    /**
     * waitForIndexing asks the call to return only once the change is visible to search.
     */
    void persist(String indexName, String typeName, Object id, Object entity, boolean waitForIndexing);

    BulkResponse bulk(CreateRequest createRequest);

    void delete(String indexName, String typeName, Object id, boolean waitForIndexing);

    /**
     * Removes every document of the type that the Search matches, not one id.
     */
    void delete(String indexName, String typeName, Search search, boolean waitForIndexing);

    void upsert(String indexName, String typeName, Object id, Map<String, Object> doc);

    Map<String, Object> getDocument(String indexName, String id);
}
