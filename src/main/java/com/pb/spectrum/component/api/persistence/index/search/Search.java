/*
 * Holds the three optional parts of a search body. Jackson writes them through the field
 * annotations, and with no getters, only serialization reads the object.
 */
package com.pb.spectrum.component.api.persistence.index.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Collections;
import java.util.Map;

/**
 * Serializes to {"query": {"simple_query_string": {...}}, "sort": {"<field>": {...}}, "size": n};
 * a null part is left out.
 */
@JsonTypeName
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Search {

    @JsonProperty("query")
    private Map<String, SimpleQueryString> query;
    @JsonProperty("sort")
    private Map<String, Sort> sort;
    @JsonProperty("size")
    private Integer size;

    public Search(SimpleQueryString query, Map<String, Sort> sort, Integer size) {
        // Wraps the query under "simple_query_string". A null query stays null, and NON_NULL then
        // drops it.
        this.query = query != null ? Collections.singletonMap("simple_query_string", query) : null;
        this.sort = sort;
        this.size = size;
    }
}
