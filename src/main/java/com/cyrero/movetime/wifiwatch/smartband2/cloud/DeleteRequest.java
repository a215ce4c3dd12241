/*
 * HTTP DELETE request that extends the entity-enclosing base, so it can carry a request body.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class DeleteRequest extends HttpEntityEnclosingRequestBase {
    public DeleteRequest(String uri) {
        setURI(URI.create(uri));
    }

    /**
     * Leaves the URI unset; call setURI before executing.
     */
    public DeleteRequest() {
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
