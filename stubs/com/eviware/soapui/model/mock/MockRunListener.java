// Stand-in for the engine's mock run listener: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.mock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Told of a mock runner's start, stop, requests and results.
 */
public interface MockRunListener {

    void onMockRunnerStart(MockRunner mockRunner);

    void onMockRunnerStop(MockRunner mockRunner);

    /**
     * A non-null result takes over the request: it is not dispatched further.
     */
    MockResult onMockRequest(MockRunner runner, HttpServletRequest request, HttpServletResponse response);

    /**
     * Called by the dispatcher with each result it made.
     */
    default void onMockResult(MockResult result) {
    }
}
