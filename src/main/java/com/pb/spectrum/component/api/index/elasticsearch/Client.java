/*
 * Gives one entry point for index, document and search work against Elasticsearch: every operation
 * method passes its arguments unchanged to one of three injected API objects and returns their
 * result. The three setters must be called before use, because no field has a default and a
 * missing one fails at the first call that needs it. Beyond these three references the class keeps
 * no state, so the same instance can forward any mix of calls.
 */
package com.pb.spectrum.component.api.index.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.component.api.index.elasticsearch.document.CreateRequest;
import com.pb.spectrum.component.api.index.elasticsearch.document.DocumentAPI;
import com.pb.spectrum.component.api.index.elasticsearch.index.IndexAPI;
import com.pb.spectrum.component.api.index.elasticsearch.index.IndexSettings;
import com.pb.spectrum.component.api.index.elasticsearch.index.Type;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchAPI;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchRequest;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchResults;
import com.pb.spectrum.component.api.persistence.index.search.Search;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Client {

    /**
     * Backs index, mapping, stats, refresh, close and snapshot calls.
     */
    IndexAPI indexAPI;
    /**
     * Backs single-document, bulk, upsert, get and delete calls.
     */
    DocumentAPI documentAPI;
    /**
     * Backs search, scroll and aggregation calls.
     */
    SearchAPI searchAPI;

    public IndexAPI getIndexAPI() {
        return indexAPI;
    }

    public DocumentAPI getDocumentAPI() {
        return documentAPI;
    }

    public SearchAPI getSearchAPI() {
        return searchAPI;
    }

    public void setIndexAPI(IndexAPI indexAPI) {
        this.indexAPI = indexAPI;
    }

    public void setDocumentAPI(DocumentAPI documentAPI) {
        this.documentAPI = documentAPI;
    }

    public void setSearchAPI(SearchAPI searchAPI) {
        this.searchAPI = searchAPI;
    }

    /**
     * The nested property map and the settings go to IndexAPI exactly as given, with no checks
     * here.
     */
    public void createIndex(String indexName, IndexSettings settings, Map<String, Map<String, Object>> indexFieldsPropertiesMap) {
        indexAPI.createIndex(indexName, settings, indexFieldsPropertiesMap);
    }

    /**
     * Returns the stats as a raw JsonNode tree, not mapped into a typed object.
     */
    public JsonNode getIndexStats(String indexName) {
        return indexAPI.getIndexStats(indexName);
    }

    /**
     * Only the index and id are passed because DocumentApiImpl derives the type name from the
     * index name.
     */
    public Map<String, Object> getDocument(String indexName, String id) {
        return documentAPI.getDocument(indexName, id);
    }

    public void deleteIndex(String indexName) {
        indexAPI.deleteIndex(indexName);
    }

    public boolean indexExists(String indexName) {
        return indexAPI.indexExists(indexName);
    }

    public boolean typeExists(String indexName, String typeName) {
        return indexAPI.typeExists(indexName, typeName);
    }

    public void createType(String indexName, String typeName, Type type) {
        indexAPI.createType(indexName, typeName, type);
    }

    /**
     * The boolean is whatever IndexAPI reports; nothing is added or checked here.
     */
    public boolean addField(String indexName, String indexType, Map<String, Map<String, Object>> indexFieldsPropertiesMap) {
        return indexAPI.addField(indexName, indexType, indexFieldsPropertiesMap);
    }

    public long getIndexDocCount(String indexName) {
        return indexAPI.getIndexDocCount(indexName);
    }

    /**
     * With waitForIndexing set, DocumentApiImpl appends refresh=wait_for, so the call returns only
     * once the write is visible to search.
     */
    public void persist(String indexName, String typeName, Object id, Object entity, boolean waitForIndexing) {
        documentAPI.persist(indexName, typeName, id, entity, waitForIndexing);
    }

    /**
     * Per-record failures come back inside the BulkResponse rather than as an exception, so
     * callers must inspect hasFailures and the items.
     */
    public BulkResponse bulk(CreateRequest createRequest) {
        return documentAPI.bulk(createRequest);
    }

    /**
     * Forwards to getFieldsMapHashToDot, whose name differs from this method's.
     */
    public Map<String, String> populateFieldsMapHashToDot(String indexName, String indexType) {
        return indexAPI.getFieldsMapHashToDot(indexName, indexType);
    }

    /**
     * Forwards to getFieldsMapDotToHash, whose name differs from this method's.
     */
    public Map<String, String> populateFieldsMapDotToHash(String indexName, String indexType) {
        return indexAPI.getFieldsMapDotToHash(indexName, indexType);
    }

    public HashMap<String, HashMap<String, Object>> listFields(String indexName, String indexType) {
        return indexAPI.listFields(indexName, indexType);
    }

    /**
     * Removes one document by id; the overload below removes every document the Search matches
     * through delete-by-query.
     */
    public void delete(String indexName, String typeName, Object id, boolean waitForIndexing) {
        documentAPI.delete(indexName, typeName, id, waitForIndexing);
    }

    public void delete(String indexName, String typeName, Search search, boolean waitForIndexing) {
        documentAPI.delete(indexName, typeName, search, waitForIndexing);
    }

    /**
     * Creates the document from doc only when no document exists at that id; an existing one is
     * kept as it is.
     */
    public void upsert(String indexName, String typeName, Object id, Map<String, Object> doc) {
        documentAPI.upsert(indexName, typeName, id, doc);
    }

    public SearchResults search(SearchRequest searchRequest) {
        return searchAPI.search(searchRequest);
    }

    /**
     * Releases the server-side scroll context named by scrollId.
     */
    public void clearScroll(String scrollId) {
        searchAPI.clearScroll(scrollId);
    }

    /**
     * Forwards to getPipelineAggregation; the column name is passed through unchanged.
     */
    public JsonNode getFrequencyAggregation(String indexName, String column) {
        return searchAPI.getPipelineAggregation(indexName, column);
    }

    /**
     * Fetches the next page of an open scroll identified by scrollId.
     */
    public SearchResults getScrollData(String scrollId) {
        return searchAPI.getScrollData(scrollId);
    }

    /**
     * The snapshot repository and snapshot methods from here on all go straight to IndexAPI,
     * passing repository, snapshot and index names through unchanged.
     */
    public boolean repoExists(String repoName) {
        return indexAPI.repoExists(repoName);
    }

    public String getRepositoryPath(String repoName) {
        return indexAPI.getRepositoryPath(repoName);
    }

    /**
     * Each snapshot is a raw-typed map as IndexAPI returns it.
     */
    public List<Map> getSnapshots(String repoName) {
        return indexAPI.getSnapshots(repoName);
    }

    public Map getSnapshot(String repoName, String snapshotName) {
        return indexAPI.getSnapshot(repoName, snapshotName);
    }

    public void createSnapshotRepo(String repoName, String sharedPath, String repoType) {
        indexAPI.createSnapshotRepo(repoName, sharedPath, repoType);
    }

    public void createSnapshot(String repoName, String snapshotName, String indexName, boolean includeGlobalState) {
        indexAPI.createSnapshot(repoName, snapshotName, indexName, includeGlobalState);
    }

    public void deleteSnapshot(String repoName, String snapshotName) {
        indexAPI.deleteSnapshot(repoName, snapshotName);
    }

    public void restoreSnapshot(String repoName, String snapshotName, String indexName, boolean includeGlobalState) {
        indexAPI.restoreSnapshot(repoName, snapshotName, indexName, includeGlobalState);
    }

    public void closeIndex(String indexName) {
        indexAPI.closeIndex(indexName);
    }

    public void refreshIndex(String indexName) {
        indexAPI.refreshIndex(indexName);
    }

    /**
     * Takes no index or repository argument; the status scope is left to IndexAPI.
     */
    public Map getRestoreStatus() {
        return indexAPI.getRestoreStatus();
    }
}
