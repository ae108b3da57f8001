/*
 * Jackson bean with one flag, written as {"enabled": true} or {"enabled": false}; the boolean is
 * primitive, so NON_NULL never drops it.
 */
package com.pb.spectrum.component.api.index.elasticsearch.index;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
@JsonInclude(JsonInclude.Include.NON_NULL)
public class All {

    @JsonProperty("enabled")
    private boolean enabled;

    public All(boolean enabled) {
        this.enabled = enabled;
    }

}
