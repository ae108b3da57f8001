/*
 * Mapping of one field, written as JSON with the keys type, index and analyzer. Type keeps one per
 * field name, and NON_NULL leaves out any of the three that is null, such as an unset analyzer.
 */
package com.pb.spectrum.component.api.index.elasticsearch.index;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
@JsonInclude(JsonInclude.Include.NON_NULL)
class FieldProperties {
    @JsonProperty("type")
    private String type;
    @JsonProperty("index")
    private Boolean index;
    @JsonProperty("analyzer")
    private String analyzer;

    FieldProperties(String type, Boolean index, String analyzer) {
        this.type = type;
        this.index = index;
        this.analyzer = analyzer;
    }
}
