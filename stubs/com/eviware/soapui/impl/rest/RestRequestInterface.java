// Stand-in for the engine's REST request interface: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.rest;

/**
 * Holds the HTTP methods a REST mock action answers.
 */
public interface RestRequestInterface {

    enum HttpMethod {
        GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH, TRACE
    }
}
