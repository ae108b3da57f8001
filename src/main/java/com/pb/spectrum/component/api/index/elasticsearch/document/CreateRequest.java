package com.pb.spectrum.component.api.index.elasticsearch.document;

import java.util.List;
import java.util.Map;

/**
 * The records of one bulk call. mode is APPEND, UPDATE_OR_APPEND, OVERWRITE or DELETE; the
 * primary key names the record field that gives each document's id, and dotFieldsMap, when set,
 * renames record fields from dot form to the hash form of the mapping.
 */
public class CreateRequest {

    private String indexName;
    private String typeName;
    private String primaryKey;
    private String mode;
    /**
     * Each record maps field names to values. The primary key field's value becomes the document
     * id.
     */
    private List<Map<String, Object>> records;
    /**
     * May be null. The tests pass null when record names are already in hash form.
     */
    private Map<String, String> dotFieldsMap;

    /**
     * The lists and maps are kept as given, not copied.
     */
    public CreateRequest(String indexName, String typeName, String primaryKey, String mode,
                         List<Map<String, Object>> records, Map<String, String> dotFieldsMap) {
        this.indexName = indexName;
        this.typeName = typeName;
        this.primaryKey = primaryKey;
        this.mode = mode;
        this.records = records;
        this.dotFieldsMap = dotFieldsMap;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getMode() {
        return mode;
    }

    public List<Map<String, Object>> getRecords() {
        return records;
    }

    public Map<String, String> getDotFieldsMap() {
        return dotFieldsMap;
    }
}
