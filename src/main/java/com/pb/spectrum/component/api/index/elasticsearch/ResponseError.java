/*
 * Jackson binding for an Elasticsearch error reply: its error object and HTTP status code, read
 * back through getters only.
 */
package com.pb.spectrum.component.api.index.elasticsearch;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class ResponseError {

    @JsonProperty("error")
    private Error error;

    @JsonProperty("status")
    private int status;

    public Error getError() {
        return error;
    }

    public int getStatus() {
        return status;
    }
}
