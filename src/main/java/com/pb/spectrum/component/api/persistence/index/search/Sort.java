/*
 * Describes one sort setting that Jackson writes as JSON with order and mode keys, whose values
 * are the enum constant names; null values are left out.
 */
package com.pb.spectrum.component.api.persistence.index.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Sort {
    public enum SortOrder {
        asc, desc
    }

    public enum Mode {
        min, max, sum, avg, median
    }

    @JsonProperty("order")
    private SortOrder order = SortOrder.asc;
    @JsonProperty("mode")
    private Sort.Mode mode;

    /**
     * This always overwrites the asc default, so passing a null order leaves no order key in the
     * JSON.
     */
    public Sort(SortOrder order, Mode mode) {
        this.order = order;
        this.mode = mode;
    }

    public SortOrder getOrder() {
        return order;
    }

    public Mode getMode() {
        return mode;
    }
}
