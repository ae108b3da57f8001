/*
 * Collects field mappings by name and serializes them as
 * {"properties":{name:{type,index,analyzer}}}, the body that createType and addField send. Adding
 * the same name twice replaces the earlier entry, and HashMap gives no fixed key order in the
 * JSON.
 */
package com.pb.spectrum.component.api.index.elasticsearch.index;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.HashMap;
import java.util.Map;

@JsonTypeName
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Type {

    @JsonProperty("properties")
    private Map<String, FieldProperties> properties = new HashMap<>();

    public void addField(String name, String type, Boolean index, String analyzer) {
        assert name != null : "name cannot be null";
        properties.put(name, new FieldProperties(type, index, analyzer));
    }
}
