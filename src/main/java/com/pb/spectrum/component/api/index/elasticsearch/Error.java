package com.pb.spectrum.component.api.index.elasticsearch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Maps the "type" and "reason" of the "error" object of an error response body; its other fields
 * are ignored.
 */
@JsonTypeName
@JsonIgnoreProperties(ignoreUnknown = true)
public class Error {

    /**
     * There are no setters. Jackson fills these private fields through their annotations.
     */
    @JsonProperty("type")
    private String type;

    @JsonProperty("reason")
    private String reason;

    public String getType() {
        return type;
    }

    public String getReason() {
        return reason;
    }
}
