/*
 * Holds a simple query string search that Jackson writes out as a JSON object; since there are no
 * getters, the annotated private fields are what gets written, and any null part is left out.
 */
package com.pb.spectrum.component.api.persistence.index.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SimpleQueryString {

    @JsonProperty("query")
    private String query;
    @JsonProperty("fields")
    private String[] fields;
    @JsonProperty("analyzer")
    private String analyzer;
    @JsonProperty("default_operator")
    private String default_operator;

    public SimpleQueryString(String query, String[] fields, String analyzer, String default_operator) {
        this.query = query;
        // The caller's array is kept, not copied, so later edits to it show up in the output.
        this.fields = fields;
        this.analyzer = analyzer;
        this.default_operator = default_operator;
    }
}
