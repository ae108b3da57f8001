/*
 * Builds the settings body that createIndex in IndexApiImpl sends when it creates an index. new
 * IndexSettings(3, 1) goes through Settings and Index and serializes as
 * {"settings":{"index":{"number_of_shards":3,"number_of_replicas":1}}}. Settings and Index are
 * inner classes built by this constructor chain, so each one is bound to the instance that created
 * it.
 */
package com.pb.spectrum.component.api.index.elasticsearch.index;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class IndexSettings {

    @JsonProperty("settings")
    private Settings settings;

    @JsonTypeName
    @JsonInclude(JsonInclude.Include.NON_NULL)
    class Settings {

        @JsonProperty("index")
        private Index index;

        public Settings(int shards, int replicas) {
            this.index = new Index(shards, replicas);
        }

        @JsonTypeName
        @JsonInclude(JsonInclude.Include.NON_NULL)
        class Index {

            @JsonProperty("number_of_shards")
            private int shards;

            @JsonProperty("number_of_replicas")
            private int replicas;

            public Index(int shards, int replicas) {
                this.shards = shards;
                this.replicas = replicas;
            }
        }
    }

    public IndexSettings(int shards, int replicas) {
        this.settings = new Settings(shards, replicas);
    }

}
