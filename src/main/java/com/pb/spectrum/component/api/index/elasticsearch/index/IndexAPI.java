/*
 * Declares the index-level operations on an Elasticsearch cluster over REST: existence checks,
 * creation and deletion of indexes and mapping types, field listing, document counts, stats, close
 * and refresh. Snapshot and restore operations are inherited from IndexSnapshotRestoreAPI.
 * IndexApiImpl implements it. There, createIndex also creates a mapping type named after the index
 * plus "_type", and each field map is read by the keys type, isIndexed and analyzer.
 */
package com.pb.spectrum.component.api.index.elasticsearch.index;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

public interface IndexAPI extends IndexSnapshotRestoreAPI  {
    boolean indexExists(String indexName);

    void createIndex(String indexName, IndexSettings indexSettings, Map<String, Map<String, Object>> indexFieldsPropertiesMap);

    void deleteIndex(String indexName);

    boolean typeExists(String indexName, String typeName);

    void createType(String indexName, String typeName, Type type);

    long getIndexDocCount(String indexName);

    void closeIndex(String indexName);

    void refreshIndex(String indexName);

    JsonNode getIndexStats(String indexName);

    HashMap<String, HashMap<String, Object>> listFields(String indexName, String indexType);

    boolean addField(String indexName, String indexType, Map<String, Map<String, Object>> indexFieldsPropertiesMap);

    Map<String,String> getFieldsMapHashToDot(String indexName, String indexType);

    Map<String,String> getFieldsMapDotToHash(String indexName, String indexType);
}
