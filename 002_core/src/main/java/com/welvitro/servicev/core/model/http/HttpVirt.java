package com.welvitro.servicev.core.model.http;

import com.welvitro.servicev.core.model.TcpVirt;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.core.model.http.impl.HttpVirtRunner;

/**
 * A Virt answering HTTP requests on a port, under a path; in route mode it forwards the requests
 * it has no operation for to a real endpoint.
 */
public interface HttpVirt extends Virt<HttpVirtRunner, HttpVirtRequest>, TcpVirt {
    String getRouteEndpoint();

    void setRouteEndpoint(String routeEndpoint);

    boolean isRouteUnmatchedOperation();

    void setRouteUnmatchedOperation(boolean routeUnmatched);

    boolean isAddUnmatchedOperation();

    void setAddUnmatchedOperation(boolean addUnmatchedOperation);

    int getMaxNumberOfRoutedResponses();

    void setMaxNumberOfRoutedResponses(int maxResponses);

    boolean isHttpSecure();

    void setHttpSecure(boolean httpSecure);

    String getPath();

    void setPath(String path);

    boolean isRouteModeEnabled();

    /**
     * Narrows the runner type to HttpVirtRunner, so callers need no cast.
     */
    @Override
    HttpVirtRunner getVirtRunner();

    @Override
    default int getDefaultStartingPort() {
        // 8090 for every HTTP virt unless an implementation overrides it; a search for a free port
        // starts here when the Virt's own port is taken.
        return 8090;
    }
}
