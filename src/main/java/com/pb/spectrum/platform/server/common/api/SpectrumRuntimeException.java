package com.pb.spectrum.platform.server.common.api;

/**
 * Base of the unchecked exceptions thrown by the platform's components.
 */
public class SpectrumRuntimeException extends RuntimeException {

    /**
     * Wraps a checked cause so callers need not declare it.
     */
    public SpectrumRuntimeException(Throwable cause) {
        super(cause);
    }

    public SpectrumRuntimeException(String message) {
        super(message);
    }
}
