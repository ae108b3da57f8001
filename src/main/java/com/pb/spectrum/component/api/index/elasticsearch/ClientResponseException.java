/*
 * Wraps an Elasticsearch ResponseException and parses its HTTP body into a ResponseError, so
 * callers can read the server's error object and status without handling the raw response.
 */
package com.pb.spectrum.component.api.index.elasticsearch;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;

import java.io.IOException;

import org.elasticsearch.client.ResponseException;

public class ClientResponseException extends SpectrumRuntimeException {
    private ResponseError response;

    public ClientResponseException(ResponseException cause) {
        super(cause);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // If the body cannot be read or parsed, the IOException is only printed and response
            // stays null, so getResponse may return null.
            this.response = objectMapper.readValue(cause.getResponse().getEntity().getContent(), ResponseError.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public ResponseError getResponse() {
        return response;
    }
}
