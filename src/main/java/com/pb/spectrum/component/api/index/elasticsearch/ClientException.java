/*
 * Unchecked exception for client failures, built either from a cause or from a message.
 */
package com.pb.spectrum.component.api.index.elasticsearch;

import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;

public class ClientException extends SpectrumRuntimeException {

    public ClientException(Throwable cause) {
        super(cause);
    }

    public ClientException(String message) {
        super(message);
    }
}
