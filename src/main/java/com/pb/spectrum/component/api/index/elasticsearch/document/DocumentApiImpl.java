/*
 * Sends document operations to Elasticsearch over HTTP, taking a low-level RestClient from the
 * factory on every call and using the Jackson ObjectMapper both to serialize request bodies and to
 * parse replies. Both collaborators must be set through their setters before any method runs. The
 * bulk method builds a newline-delimited body from a CreateRequest, optionally renaming record
 * fields first, and getBulkResponse turns the reply into per-item outcomes. In most methods a
 * ResponseException becomes a ClientResponseException carrying the parsed error body, while other
 * I/O or client failures become a ClientException.
 */
package com.pb.spectrum.component.api.index.elasticsearch.document;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.index.RestClientException;
import com.pb.spectrum.api.index.RestClientFactory;
import com.pb.spectrum.component.api.index.elasticsearch.BulkItemResponse;
import com.pb.spectrum.component.api.index.elasticsearch.BulkResponse;
import com.pb.spectrum.component.api.index.elasticsearch.ClientException;
import com.pb.spectrum.component.api.index.elasticsearch.ClientResponseException;
import com.pb.spectrum.component.api.persistence.index.search.Search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentApiImpl implements DocumentAPI {

    private final static Logger logger = LoggerFactory.getLogger(DocumentApiImpl.class);

    /**
     * Consulted on every request for the RestClient; must be set before any call.
     */
    RestClientFactory restClientFactory;

    /**
     * Used by every method to serialize bodies and parse replies, so it must be set before any
     * call.
     */
    private ObjectMapper objectMapper;

    public void setRestClientFactory(RestClientFactory restClientFactory) {
        this.restClientFactory = restClientFactory;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Writes entity as the full document at id with PUT, replacing any existing one; example:
     * index orders, type order, id 7 and waitForIndexing true give PUT
     * /orders/order/7?refresh=wait_for.
     */
    @Override
    public void persist(String indexName, String typeName, Object id, Object entity, boolean waitForIndexing) {
        try {
            logger.debug("persist({}, {}, {}, ...)", indexName, typeName, id);

            String json = objectMapper.writeValueAsString(entity);
            HttpEntity httpEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
            // The id is joined by string conversion, so any Object's toString becomes the path
            // segment.
            String endpoint = "/" + indexName + "/" + typeName + "/" + id
                    + (waitForIndexing ? "?refresh=wait_for" : "");
            Response response = restClientFactory.getClient().performRequest("PUT", endpoint, Collections.emptyMap(), httpEntity, new Header[0]);
            int statusCode = response.getStatusLine().getStatusCode();
            // This check covers replies that the client returns without throwing; statuses it
            // throws for arrive as a ResponseException below.
            if (statusCode < 200 || statusCode > 299) {
                throw new ClientException("Exception while persisting entity: " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
            }
        } catch (ResponseException e) {
            // ResponseException is caught first because it is itself an IOException; otherwise the
            // later clause would wrap it without the parsed error body.
            throw new ClientResponseException(e);
        } catch (IOException | RestClientException e) {
            throw new ClientException(e);
        }
    }

    /**
     * Builds one action line, plus a source line for writes, per record, posts the whole body to
     * /_bulk and turns the reply into a BulkResponse; when a field map is given the records are
     * changed in place.
     */
    @Override
    public BulkResponse bulk(CreateRequest createRequest) {
        try {
            String endpoint = "/_bulk";
            StringBuilder bulkRequestBody = new StringBuilder();
            
            for (Map<String, Object> bulkItem : createRequest.getRecords()) {
                // Renaming happens before serialization and before the primary-key lookup, so the
                // primary key must be named as it is after renaming.
                if(createRequest.getDotFieldsMap() != null) {
                    modifyRecord(createRequest.getDotFieldsMap(), bulkItem);
                }

                String recordString = objectMapper.writeValueAsString(bulkItem);

                // A record without the key yields null; jsonString turns that into the string
                // "null" for update and delete actions, while OVERWRITE leaves _id out instead.
                Object primaryKeyValue = bulkItem.get(createRequest.getPrimaryKey());

                switch (createRequest.getMode()) {
                    // APPEND and UPDATE_OR_APPEND send the same update action with doc_as_upsert,
                    // merging the record into an existing document or creating it, with up to five
                    // retries on version conflicts; example: record {id:5, name:"a"}, primary key
                    // id, index i, type t give the action line with "_id" : "5" and then { "doc" :
                    // {"id":5,"name":"a"},"doc_as_upsert":true}.
                    case "APPEND":
                    case "UPDATE_OR_APPEND":
                        bulkRequestBody.append("{ \"update\" : {\"_id\" : ").append(jsonString(primaryKeyValue))
                                .append(", \"_index\" : ").append(jsonString(createRequest.getIndexName()))
                                .append(", \"_type\" : ").append(jsonString(createRequest.getTypeName()))
                                .append(", \"retry_on_conflict\" : \"5\"} }\n");
                        bulkRequestBody.append("{ \"doc\" : ").append(recordString).append(",\"doc_as_upsert\":true}");
                        break;
                    case "OVERWRITE":
                        // Without a key value the index action omits _id and the server assigns
                        // one, so each run adds new documents rather than replacing.
                        if (primaryKeyValue == null) {
                            bulkRequestBody.append("{ \"index\" : { \"_index\" : ")
                                    .append(jsonString(createRequest.getIndexName())).append(", \"_type\" : ")
                                    .append(jsonString(createRequest.getTypeName())).append(" } }\n");
                        }
                        else {
                            bulkRequestBody.append("{ \"index\" : {\"_id\" : ").append(jsonString(primaryKeyValue))
                                    .append(", \"_index\" : ").append(jsonString(createRequest.getIndexName()))
                                    .append(", \"_type\" : ").append(jsonString(createRequest.getTypeName())).append(" } }\n");
                        }
                        // The whole record becomes the document body, replacing any document with
                        // the same id.
                        bulkRequestBody.append(recordString);
                        break;
                    // A delete action has no source line; only the record's key value is used.
                    case "DELETE":
                        bulkRequestBody.append("{ \"delete\" : {\"_id\" : ").append(jsonString(primaryKeyValue)).append(", ")
                                .append("\"_index\" : ").append(jsonString(createRequest.getIndexName()))
                                .append(", \"_type\" : ").append(jsonString(createRequest.getTypeName())).append("} }\n");
                        break;
                }
                // Ends every entry, the last one included, because the bulk endpoint needs a
                // trailing newline; a mode matching no case adds only this newline.
                bulkRequestBody.append("\n");
            }
            HttpEntity httpEntity = new NStringEntity(bulkRequestBody.toString(), ContentType.APPLICATION_JSON);
            Response response = restClientFactory.getClient().performRequest("POST", endpoint, Collections.emptyMap(), httpEntity, new Header[0]);
            // A successful HTTP reply can still hold per-item failures, which are reported through
            // the returned BulkResponse rather than thrown.
            return getBulkResponse(response);
        } catch (ResponseException e) {
            throw new ClientResponseException(e);
        } catch (IOException | RestClientException e) {
            throw new ClientException(e);
        }
    }

    // Returns the value as a quoted JSON string literal.
    private String jsonString(Object value) throws IOException {
        // String.valueOf turns null into the text "null" and a number such as 42 into "42", and
        // Jackson escapes quotes and backslashes so the value stays one JSON string inside the
        // built lines.
        return objectMapper.writeValueAsString(String.valueOf(value));
    }

    // Renames each record field found in the map to its mapped field name.
    private void modifyRecord(Map<String, String> dotFieldsMap, Map<String, Object> bulkItem) {
        // Loops over the map's keys rather than the record's, so changing the record inside the
        // loop does not disturb the iteration; example: map {x → y} turns record {x:1, z:2} into
        // {z:2, y:1}. A field that is absent or null keeps its old name, and an existing field
        // under the new name is overwritten.
        for(String dotField : dotFieldsMap.keySet()) {
            Object value = bulkItem.get(dotField);
            if(value != null) {
                bulkItem.remove(dotField);
                bulkItem.put(dotFieldsMap.get(dotField), value);
            }
        }
    }

    private BulkResponse getBulkResponse(Response response) throws IOException {
        // Reads the reply into a generic map rather than a typed class, so each item is unpacked
        // by hand below.
        final TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
        };

        Map<String, Object> map = objectMapper.readValue(response.getEntity().getContent(), typeRef);
        BulkResponse bulkResponse = new BulkResponse();
        // errors is copied only when present; otherwise hasFailures keeps its default of false.
        if (map.containsKey("errors")) {
            bulkResponse.setHasFailures((Boolean) map.get("errors"));
        }

        List<Object> items = (ArrayList) map.get("items");
        if (items != null) {
            BulkItemResponse[] bulkItemResponses = new BulkItemResponse[items.size()];
            int itemIndex = 0;
            for (Object item : items) {
                BulkItemResponse itemResponse = new BulkItemResponse();
                Map<String, Object> itemData = (Map<String, Object>) item;
                // Each item is a one-key object named after its action (index, update or delete),
                // so the first entry's value holds status and error whatever the action was.
                Map.Entry<String, Object> entry = itemData.entrySet().iterator().next();
                Map<String, Object> itemValueMap = (Map<String, Object>) entry.getValue();
                Integer status = (Integer) itemValueMap.get("status");
                itemResponse.setStatus(status);
                // itemId is the item's position in the reply, which follows the order of records
                // in the request, so callers can map a failure back to its record.
                itemResponse.setItemId(itemIndex);
                // Example: status 409 marks the item failed and copies error.reason as its
                // message, while 200 or 201 leave it unfailed with no message.
                if (status < 200 || status > 299) {
                    itemResponse.setFailed(true);
                    if (itemValueMap.get("error") != null) {
                        Map<String, Object> itemErrorMap = (Map<String, Object>) itemValueMap.get("error");
                        itemResponse.setFailureMessage((String) itemErrorMap.get("reason"));
                    }
                }

                bulkItemResponses[itemIndex++] = itemResponse;
            }
            bulkResponse.setItems(bulkItemResponses);
        }
        return bulkResponse;
    }

    /**
     * Removes one document with DELETE /index/type/id; waitForIndexing adds refresh=wait_for.
     */
    @Override
    public void delete(String indexName, String typeName, Object id, boolean waitForIndexing) {
        try {
            logger.debug("delete({}, {}, {})", indexName, typeName, id);
            String endpoint = "/" + indexName + "/" + typeName + "/" + id
                    + (waitForIndexing ? "?refresh=wait_for" : "");
            Response response = restClientFactory.getClient().performRequest("DELETE", endpoint, new Header[0]);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode < 200 || statusCode > 299 || statusCode == 404) {
                throw new ClientException("Exception while deleting entity: " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
            }
        } catch (ResponseException e) {
            throw new ClientResponseException(e);
        } catch (IOException | RestClientException e) {
            throw new ClientException(e);
        }
    }

    /**
     * Removes every document of the type that the Search matches, in one server-side call.
     */
    @Override
    public void delete(String indexName, String typeName, Search search, boolean waitForIndexing) {
        try {
            logger.debug("delete({}, {}, {})", indexName, typeName, search);
            // Posts the serialized search as the query body of a delete-by-query call, which takes
            // refresh=true rather than wait_for.
            String endpoint = "/" + indexName + "/" + typeName + "/_delete_by_query" + (waitForIndexing ? "?refresh=true" : "");
            // Jackson serializes the Search object as the request body, so its properties form the
            // query JSON.
            String json = objectMapper.writeValueAsString(search);
            HttpEntity httpEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
            Response response = restClientFactory.getClient().performRequest("POST", endpoint, Collections.emptyMap(), httpEntity, new Header[0]);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode < 200 || statusCode > 299 || statusCode == 404) {
                throw new ClientException("Exception while deleting entity: " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
            }
        } catch (ResponseException e) {
            throw new ClientResponseException(e);
        } catch (IOException | RestClientException e) {
            throw new ClientException(e);
        }
    }

    /**
     * Sends doc as the upsert body to the _update endpoint, so the document is created only when
     * absent.
     */
    @Override
    public void upsert(String indexName, String typeName, Object id, Map<String, Object> doc) {
        // Example: index i, type t and id 9 give /i/t/9/_update.
        String endpoint = "/" + indexName + "/" + typeName + "/" + id + "/_update";

        try {
            String json = objectMapper.writeValueAsString(doc);
            // An empty doc beside the upsert body: the document is created if absent and an
            // existing one is left unchanged.
            json = "{\"doc\":{},\"upsert\":" + json + "}";
            HttpEntity httpEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
            Response response = restClientFactory.getClient().performRequest("POST", endpoint, Collections.emptyMap(), httpEntity, new Header[0]);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode < 200 || statusCode > 299) {
                throw new ClientException("Exception while doing upsert: " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
            }
        } catch (IOException | RestClientException e) {
            throw new ClientException(e);
        }
    }

    /**
     * Fetches one document and returns only its _source fields as a map; the type name is derived,
     * so index orders and id 42 give GET /orders/orders_type/42.
     */
    @Override
    public Map<String, Object> getDocument(String indexName, String id) {
        String typeName = indexName + "_type";
        String endpoint = "/" + indexName + "/" + typeName + "/" + id;
        Map<String, Object> instance = null;
        try {
            Response response = restClientFactory.getClient().performRequest("GET", endpoint, new Header[0]);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode < 200 || statusCode > 299) {
                throw new ClientException("Exception while doing upsert: " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
            }

            JsonNode jsonNode = objectMapper.readValue(response.getEntity().getContent(), JsonNode.class);
            JsonNode sourceNode = jsonNode.get("_source");
            // Only _source is converted, so reply metadata such as _id and _version is left out of
            // the result.
            instance = objectMapper.treeToValue(sourceNode, HashMap.class);
        } catch (IOException | RestClientException e) {
            throw new ClientException(e);
        }

        return instance;
    }

}
