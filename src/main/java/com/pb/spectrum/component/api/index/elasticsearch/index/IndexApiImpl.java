/*
 * Sends index, mapping and snapshot requests to Elasticsearch through the low-level REST client,
 * with a fresh getClient() call for each request. Request bodies are built with the shared
 * ObjectMapper or with String.format, and response bodies are parsed into JsonNode trees. Both
 * collaborators are injected through the setters and must be set before any call. Some methods
 * check the HTTP status themselves and wrap ResponseException in ClientResponseException; others
 * only turn I/O and client failures into ClientException. createIndex goes on into createType, and
 * the mapping readers first call indexExists, so each of them issues a HEAD before its GET.
 */
package com.pb.spectrum.component.api.index.elasticsearch.index;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.pb.spectrum.api.index.RestClientException;
import com.pb.spectrum.api.index.RestClientFactory;
import com.pb.spectrum.component.api.index.elasticsearch.ClientException;
import com.pb.spectrum.component.api.index.elasticsearch.ClientResponseException;
import com.pb.spectrum.platform.upgrade.util.ElasticDotHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.elasticsearch.client.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexApiImpl implements IndexAPI{

    private static final Logger logger = LoggerFactory.getLogger(IndexApiImpl.class);
    /**
     * Gives a REST client for each request; no client is kept in this class, and the
     * RestClientException that getClient may raise is caught in each method.
     */
    RestClientFactory restClientFactory;
    /**
     * Writes the IndexSettings and Type request bodies as JSON and parses response bodies into
     * trees or maps.
     */
    private ObjectMapper objectMapper;

    public void setRestClientFactory(RestClientFactory restClientFactory) {
        this.restClientFactory = restClientFactory;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * First PUTs the serialized settings to /indexName, then turns each field-map entry into a
     * mapping and creates the type through createType. For example, index "addr" with field "city"
     * -> {type: text, analyzer: Standard} first sends {"settings":{"index":{...}}} to /addr, then
     * sends {"properties":{"city":{"type":"text","analyzer":"standard"}}} to
     * /addr/_mapping/addr_type. Unlike deleteIndex, the name is used as given.
     */
    public void createIndex(String indexName, IndexSettings settings, Map<String, Map<String, Object>> indexFieldsPropertiesMap) {
        // The assert runs only when assertions are enabled; otherwise a null name is concatenated
        // into the path "/null".
        assert indexName != null : "indexName cannot be null";
        try {
            HttpEntity entity = new StringEntity(objectMapper.writeValueAsString(settings), ContentType.APPLICATION_JSON);
            Response response = restClientFactory.getClient().performRequest("PUT", "/" + indexName, Collections.emptyMap(), entity);
            int code = response.getStatusLine().getStatusCode();
            // Any status outside 200..299 throws before the mapping step, so no type request is
            // sent for a failed index creation.
            if (code < 200 || code > 299) {
                throw new ClientException("Exception while creating index: " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
            } else {
                // A new Type per call gathers the mappings. The map values are cast to String and
                // Boolean, so a value of another class fails with ClassCastException. A missing
                // type or isIndexed stays null and NON_NULL leaves it out of the JSON.
                Type type = new Type();
                indexFieldsPropertiesMap.forEach((name, field) -> {
                    // Analyzer names are lowercased, e.g. "Standard" becomes "standard"; a missing
                    // analyzer stays null.
                    type.addField(name, (String) field.get("type"), (Boolean) field.get("isIndexed"), (field.get("analyzer") != null ? ((String) field.get("analyzer")).toLowerCase() : null));
                });
                // The type name is the index name plus "_type", e.g. "addr_type". If this step
                // throws, the index created above remains.
                createType(indexName, indexName + "_type", type);
            }
        } catch (org.elasticsearch.client.ResponseException e) {
            throw new ClientResponseException(e);
        } catch (IOException | RestClientException e) {
            throw new ClientException(e);
        }
    }

    /**
     * Sends DELETE with the name lowercased, e.g. "Addr" removes /addr; a non-2xx status throws
     * ClientException.
     */
    public void deleteIndex(String indexName) {
        assert indexName != null : "indexName cannot be null";

        try {
            Response response = restClientFactory.getClient().performRequest("DELETE", "/" + indexName.toLowerCase());
            int code = response.getStatusLine().getStatusCode();
            if (code < 200 || code > 299) {
                throw new ClientException("Exception while deleting index: " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
            }
        } catch (org.elasticsearch.client.ResponseException e) {
            throw new ClientResponseException(e);
        } catch (IOException | RestClientException e) {
            throw new ClientException(e);
        }
    }

    /**
     * Sends HEAD /indexName: a 2xx status means present, 404 means absent, and any other status
     * throws.
     */
    public boolean indexExists(String indexName) {
        assert indexName != null : "indexName cannot be null";
        int code;
        try {
            Response response = restClientFactory.getClient().performRequest("HEAD", "/" + indexName);
            code = response.getStatusLine().getStatusCode();
            if ((code < 200 || code > 299) && code != 404) {
                throw new ClientException("Exception while checking for index: " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
            }
        } catch (org.elasticsearch.client.ResponseException e) {
            throw new ClientResponseException(e);
        } catch (IOException | RestClientException e) {
            throw new ClientException(e);
        }
        // Execution reaches this line only with a 2xx or 404 status, because every other path
        // throws; that is also why code is definitely assigned here.
        return (code != 404);
    }

    /**
     * GETs /indexName/_stats and returns the parsed body. ResponseException is not caught
     * separately here, so it becomes a ClientException through the IOException branch.
     */
    public JsonNode getIndexStats(String indexName) {
        JsonNode jsonNode = null;
        String endpoint = "/"+indexName+"/_stats";
        try {
            Response response = restClientFactory.getClient().performRequest("GET", endpoint);
            int code = response.getStatusLine().getStatusCode();
            if (code < 200 || code > 299) {
                throw new ClientException("Exception while doing upsert: " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
            }
            jsonNode = objectMapper.readValue(response.getEntity().getContent(), JsonNode.class);
        } catch (IOException | RestClientException e) {
            throw new ClientException(e);
        }
        return jsonNode;
    }

    /**
     * Builds a Type from the field map the same way createIndex does and PUTs it to
     * /indexName/indexType/_mapping. The reply is not inspected: true means the request finished
     * without an exception. An IOException, including a ResponseException, or a
     * RestClientException is logged and returned as false instead of thrown. A ClassCastException
     * from a mistyped map value is not caught.
     */
    public boolean addField(String indexName, String indexType, Map<String, Map<String, Object>> indexFieldsPropertiesMap){
        String endPoint = "/" + indexName + "/" + indexType + "/_mapping";
        try {
            Type type = new Type();
            indexFieldsPropertiesMap.forEach((name, field) -> {
                type.addField(name, (String) field.get("type"), (Boolean) field.get("isIndexed"), (field.get("analyzer") != null ? ((String) field.get("analyzer")).toLowerCase() : null));
            });
            String requestBody = objectMapper.writeValueAsString(type);
            HttpEntity entity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
            restClientFactory.getClient().performRequest("PUT", endPoint, Collections.emptyMap(), entity);
            return true;
        } catch (IOException | RestClientException ex) {
            logger.error("Error updating elastic mapping for index: " + indexName);
            logger.error(ex.getMessage());
            return false;
        }
    }

    /**
     * Passes the mapping's top-level field names to ElasticDotHandler to build a map from
     * new-style to old-style names. When the index is absent, getMappingFields returns null and
     * that null is passed on.
     */
    public Map<String,String> getFieldsMapHashToDot(String indexName, String indexType){
        List<String> fields = getMappingFields(indexName, indexType);
        return ElasticDotHandler.getNewToOldFieldMap(fields);
    }

    /**
     * Same field list as getFieldsMapHashToDot, but the map goes from old-style to new-style
     * names.
     */
    public Map<String,String> getFieldsMapDotToHash(String indexName, String indexType){
        List<String> fields = getMappingFields(indexName, indexType);
        return ElasticDotHandler.getOldtoNewFieldMap(fields);
    }

    /**
     * Returns null without a GET when indexExists reports the index absent; an exception from
     * indexExists is not caught here. Otherwise it lists the keys under
     * indexName.mappings.indexType.properties in reply order. For example,
     * {"addr":{"mappings":{"addr_type":{"properties":{"city":{},"zip":{}}}}}} gives [city, zip].
     */
    public List<String> getMappingFields(String indexName, String indexType) {
        if (!this.indexExists(indexName)) return null;
        String endPoint = "/" + indexName + "/" + indexType + "/_mapping";
        List<String> fieldNames = null;
        try {
            HttpEntity httpEntity = new StringEntity("{}", ContentType.APPLICATION_JSON);
            Response response = restClientFactory.getClient().performRequest("GET", endPoint, Collections.emptyMap(), httpEntity);
            InputStream inputStream = response.getEntity().getContent();
            JsonNode nodes = objectMapper.readValue(inputStream, JsonNode.class);
            // path() returns a missing node instead of null. So when the index, type or properties
            // key is absent, the field-name iterator is empty and the result is an empty list
            // rather than null.
            if (nodes != null && nodes.path(indexName) != null && nodes.path(indexName).path("mappings") != null
                    && nodes.path(indexName).path("mappings").path(indexType) != null
                    && nodes.path(indexName).path("mappings").path(indexType).path("properties") != null) {
                Iterator<String> fieldNamesIterator = nodes.path(indexName).path("mappings").path(indexType).path("properties").fieldNames();
                fieldNames = new ArrayList<>();
                while (fieldNamesIterator.hasNext()) {
                    fieldNames.add(fieldNamesIterator.next());
                }
            }
        } catch (IOException | RestClientException e) {
            throw new ClientException("Exception while retrieving mapping fields in index: " + indexName);
        }
        return fieldNames;
    }

    /**
     * Uses the same existence check and request as getMappingFields, but converts the properties
     * object into a map from each field name to that field's mapping as a nested map.
     */
    public HashMap<String, HashMap<String, Object>> listFields(String indexName, String indexType){
        if(!this.indexExists(indexName)) return null;
        String endPoint = "/" + indexName + "/" + indexType + "/_mapping";
        HashMap<String, HashMap<String, Object>> fields = null;
        try {
            HttpEntity httpEntity = new StringEntity("{}", ContentType.APPLICATION_JSON);
            Response response = restClientFactory.getClient().performRequest("GET", endPoint, Collections.emptyMap(), httpEntity);
            InputStream inputStream = response.getEntity().getContent();
            JsonNode nodes = objectMapper.readValue(inputStream, JsonNode.class);
            if(nodes != null && nodes.path(indexName) != null && nodes.path(indexName).path("mappings") != null
                    && nodes.path(indexName).path("mappings").path(indexType) != null
                    && nodes.path(indexName).path("mappings").path(indexType).path("properties") != null){
                // get() is used here instead of path(), so an absent properties key gives a null
                // node to treeToValue.
                fields = objectMapper.treeToValue(nodes.path(indexName).path("mappings").path(indexType).get("properties"), HashMap.class);
            }
        } catch (IOException | RestClientException e) {
            throw new ClientException("Exception while listing fields in index: "+indexName);
        }
        return fields;
    }

    /**
     * Sends HEAD /indexName/_mapping/typeName and reads the status the same way as indexExists:
     * 2xx means present, 404 means absent, and anything else throws.
     */
    public boolean typeExists(String indexName, String typeName) {
        assert indexName != null : "indexName cannot be null";
        assert typeName != null : "typeName cannot be null";
        int code;
        try {
            Response response = restClientFactory.getClient().performRequest("HEAD", "/" + indexName + "/_mapping/" + typeName);
            code = response.getStatusLine().getStatusCode();
            if ((code < 200 || code > 299) && code != 404) {
                throw new ClientException("Exception while checking for type: " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
            }
        } catch (org.elasticsearch.client.ResponseException e) {
            throw new ClientResponseException(e);
        } catch (IOException | RestClientException e) {
            throw new ClientException(e);
        }
        return (code != 404);
    }

    /**
     * Serializes type as {"properties":{name:{...}}} and PUTs it to /indexName/_mapping/typeName;
     * a non-2xx status throws ClientException.
     */
    public void createType(String indexName, String typeName, Type type) {
        assert indexName != null : "indexName cannot be null";
        assert typeName != null : "typeName cannot be null";
        try {
            String requestBody = objectMapper.writeValueAsString(type);
            HttpEntity entity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
            Response response = restClientFactory.getClient().performRequest("PUT", "/" + indexName + "/_mapping/" + typeName, Collections.emptyMap(), entity);
            int code = response.getStatusLine().getStatusCode();
            if (code < 200 || code > 299) {
                throw new ClientException("Exception while creating type for index: " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
            }
        } catch (org.elasticsearch.client.ResponseException e) {
            throw new ClientResponseException(e);
        } catch (IOException | RestClientException e) {
            throw new ClientException(e);
        }
    }

    @Override
    public long getIndexDocCount(String indexName) {
        // Index "addr" gives the endpoint "addr/_count"; the reply's count field is read as a
        // long.
        String endPoint = String.format("%s/_count", indexName);
        try {
            Response response = restClientFactory.getClient().performRequest("GET", endPoint, Collections.emptyMap());
            InputStream inputStream = response.getEntity().getContent();
            JsonNode jsonNode = objectMapper.readValue(inputStream, JsonNode.class);
            return jsonNode.get("count").asLong();
        } catch (IOException | RestClientException e) {
            throw new ClientException("Exception while retrieving document count for index : " + indexName);
        }
    }

    @Override
    public String getRepositoryPath(String repoName) {
        String endPoint = "/_snapshot/";
        String repoPath = null;
        try {
            HttpEntity httpEntity = new StringEntity("{}", ContentType.APPLICATION_JSON);
            Response response = restClientFactory.getClient().performRequest("GET", endPoint, Collections.emptyMap(), httpEntity);
            InputStream inputStream = response.getEntity().getContent();
            JsonNode nodes = objectMapper.readValue(inputStream, JsonNode.class);
            if(nodes.get(repoName) != null && nodes.get(repoName).get("settings") != null
                    && nodes.get(repoName).get("settings").get("location") != null){
                // asText() gives the location itself, without the JSON quotes.
                repoPath = nodes.get(repoName).get("settings").get("location").asText();
            }
        } catch (IOException | RestClientException e) {
            throw new ClientException("Exception while getting repository path");
        }
        return repoPath;
    }

    @Override
    public boolean repoExists(String repoName) {
        String endPoint = "/_snapshot/";
        try {
            HttpEntity httpEntity = new StringEntity("{}", ContentType.APPLICATION_JSON);
            Response response = restClientFactory.getClient().performRequest("GET", endPoint, Collections.emptyMap(), httpEntity);
            InputStream inputStream = response.getEntity().getContent();
            JsonNode nodes = objectMapper.readValue(inputStream, JsonNode.class);
            if(nodes.get(repoName) == null) return false;
        } catch (IOException | RestClientException e) {
            throw new ClientException("Exception while checking repository exists");
        }
        return true;
    }

    @Override
    public List<Map> getSnapshots(String repoName) {
        String endPoint = "/_snapshot/"+repoName+"/_all";
        List<Map> snapshotsList = new ArrayList<>();
        try {
            HttpEntity httpEntity = new StringEntity("{}", ContentType.APPLICATION_JSON);
            Response response = restClientFactory.getClient().performRequest("GET", endPoint, Collections.emptyMap(), httpEntity);
            InputStream inputStream = response.getEntity().getContent();
            JsonNode nodes = objectMapper.readValue(inputStream, JsonNode.class);
            ArrayNode snapshotsArray = (ArrayNode) nodes.get("snapshots");
            for(JsonNode snapshotNode : snapshotsArray){
                Map<String, Object> instance = objectMapper.treeToValue(snapshotNode, HashMap.class);
                snapshotsList.add(instance);
            }
        } catch (IOException | RestClientException e) {
            throw new ClientException("Exception while getting list of snapshots : "+e.getMessage());
        }
        return snapshotsList;
    }

    @Override
    public Map getSnapshot(String repoName, String snapshotName) {
        String endPoint = "/_snapshot/"+repoName+"/"+snapshotName;
        Map snapshotDetails = null;
        try {
            HttpEntity httpEntity = new StringEntity("{}", ContentType.APPLICATION_JSON);
            Response response = restClientFactory.getClient().performRequest("GET", endPoint, Collections.emptyMap(), httpEntity);
            InputStream inputStream = response.getEntity().getContent();
            JsonNode nodes = objectMapper.readValue(inputStream, JsonNode.class);
            ArrayNode snapshotsArray = (ArrayNode) nodes.get("snapshots");
            for(JsonNode snapshotNode : snapshotsArray){
                snapshotDetails = objectMapper.treeToValue(snapshotNode, HashMap.class);
            }
        } catch (IOException | RestClientException e) {
            if(e.getMessage().contains("snapshot_missing_exception")){
                return null;
            }
            throw new ClientException("Exception while getting snapshot by name : "+e.getMessage());
        }
        return snapshotDetails;
    }

    @Override
    public void createSnapshotRepo(String repoName, String sharedPath, String repoType) {
        String endPoint = "/_snapshot/" + repoName;
        String requestBody = String.format("{\n"
                + "  \"type\": \"%s\",\n"
                + "  \"settings\": {\n"
                + "    \"location\": \"%s\"\n"
                + "  }\n"
                + "}", repoType, sharedPath);
        try {
            HttpEntity httpEntity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
            restClientFactory.getClient().performRequest("PUT", endPoint, Collections.emptyMap(), httpEntity);
        } catch (IOException | RestClientException ex) {
            throw new ClientException("Exception creating repository : "+ex.getMessage());
        }
    }

    @Override
    public void createSnapshot(String repoName, String snapshotName, String indexName, boolean includeGlobalState){
        String endPoint = "/_snapshot/" + repoName + "/" + snapshotName;
        String requestBody = String.format("{\n"
                + "  \"indices\": \"%s\",\n"
                + "  \"include_global_state\": %b\n"
                + "}", indexName, includeGlobalState);
        try {
            HttpEntity httpEntity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
            restClientFactory.getClient().performRequest("PUT", endPoint, Collections.emptyMap(), httpEntity);
        } catch (IOException | RestClientException ex) {
            throw new ClientException("Exception creating repository : "+ex.getMessage());
        }
    }

    @Override
    public void deleteSnapshot(String repoName, String snapshotName) {
        String endPoint = "/_snapshot/"+repoName+"/"+snapshotName;
        try {
            restClientFactory.getClient().performRequest("DELETE", endPoint, Collections.emptyMap());
        } catch (IOException | RestClientException e) {
            throw new ClientException("Exception deleting repository : "+e.getMessage());
        }
    }

    @Override
    public void restoreSnapshot(String repoName, String snapshotName, String indexName, boolean includeGlobalState) {
        String endPoint = "/_snapshot/" + repoName + "/" + snapshotName + "/_restore";
        String requestBody = String.format("{\n"
                + "  \"indices\": \"%s\",\n"
                + "  \"include_global_state\": %b\n"
                + "}", indexName, includeGlobalState);
        try {
            HttpEntity httpEntity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
            restClientFactory.getClient().performRequest("POST", endPoint, Collections.emptyMap(), httpEntity);
        } catch (IOException | RestClientException ex) {
            throw new ClientException("Exception restoring snapshot : " + snapshotName + " : " + ex.getMessage());
        }
    }

    @Override
    public void closeIndex(String indexName) {
        String endPoint = "/" + indexName + "/_close";
        try {
            restClientFactory.getClient().performRequest("POST", endPoint, Collections.emptyMap());
        } catch (IOException | RestClientException e) {
            throw new ClientException("Exception in closing index : " + indexName + " : " + e.getMessage());
        }
    }


    @Override
    public void refreshIndex(String indexName) {
        String endPoint = "/" + indexName + "/_refresh";
        try {
            restClientFactory.getClient().performRequest("POST", endPoint, Collections.emptyMap());
        } catch (IOException | RestClientException e) {
            throw new ClientException("Exception in refreshing index : " + indexName + " : " + e.getMessage());
        }
    }

    @Override
    public Map getRestoreStatus() {
        String endPoint = "/_recovery";
        try {
            Response response = restClientFactory.getClient().performRequest("GET", endPoint, Collections.emptyMap());
            InputStream inputStream = response.getEntity().getContent();
            JsonNode rootNode = objectMapper.readValue(inputStream, JsonNode.class);
            return objectMapper.convertValue(rootNode, Map.class);
        } catch (IOException | RestClientException e) {
            throw new ClientException("Exception in getting restore status.");
        }
    }
}
