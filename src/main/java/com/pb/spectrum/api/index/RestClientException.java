package com.pb.spectrum.api.index;

/**
 * Thrown when the low-level REST client cannot be made from the configured server URL.
 */
public class RestClientException extends Exception {

    /**
     * The cause holds the failure raised while building the client.
     */
    public RestClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
