// Stand-in for the engine's checked exception: written from this project's callers; not the engine itself.
package com.eviware.soapui.support;

public class SoapUIException extends Exception {

    public SoapUIException(String message) {
        super(message);
    }
}
