// Stand-in for the engine's dispatch failure: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.mock;

/**
 * A request could not be dispatched to a mock service.
 */
public class DispatchException extends Exception {

    public DispatchException(String message) {
        super(message);
    }

    public DispatchException(Throwable cause) {
        super(cause);
    }
}
