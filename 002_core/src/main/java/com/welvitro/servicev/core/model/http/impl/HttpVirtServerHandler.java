/*
 * Routes each incoming request to the virt runner registered for the local port it arrived on,
 * through the port map shared with HttpVirtEngine. It may refuse callers outside the local address
 * set, then posts a request event, lets the virt produce the response and posts a response event
 * whose type depends on whether the virt is REST or WSDL based. Each path except a refused request
 * ends by flushing the response buffer.
 */
package com.welvitro.servicev.core.model.http.impl;

import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.engine.impl.soapui.SoapUIRestVirt;
import com.welvitro.servicev.core.engine.impl.soapui.SoapUIWsdlVirt;
import com.welvitro.servicev.core.model.VirtDispatchException;
import com.welvitro.servicev.core.model.VirtResponse;
import com.welvitro.servicev.core.model.http.HttpVirt;
import com.welvitro.servicev.core.model.http.HttpVirtResponse;
import com.welvitro.servicev.event.http.SvpOnHttpRequestMessage;
import com.welvitro.servicev.event.http.SvpOnRestMockResponseMessage;
import com.welvitro.servicev.event.http.SvpOnSoapMockResponseMessage;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpVirtServerHandler extends AbstractHandler {
    private static final Logger LOG = LoggerFactory.getLogger(HttpVirtServerHandler.class);

    /**
     * The same map instance the engine changes as virts start and stop, so each lookup sees the
     * current runners.
     */
    private Map<Integer, HttpVirtRunner> runners;
    private ReadyApiEventBus eventBus;
    private final boolean restrictOutsideTraffic;
    private final Set<String> localAddresses;

    public HttpVirtServerHandler(ReadyApiEventBus eventBus, Map<Integer, HttpVirtRunner> runners, Set<String> localAddresses, boolean restrictOutsideTraffic) {
        this.eventBus = eventBus;
        this.runners = runners;
        this.localAddresses = localAddresses;
        this.restrictOutsideTraffic = restrictOutsideTraffic;
    }

    /**
     * A request on a port with no runner is only logged and gets an empty, flushed response.
     */
    public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException, ServletException {
        String remoteAddr = request.getRemoteAddr();

        HttpVirtRunner runner = selectVirtRunner(request.getLocalPort());

        if(runner != null) {
            HttpVirt httpVirt = runner.getVirt();
            // Refused requests get 403 and return before the flush below.
            if(shouldRejectTraffic(remoteAddr, httpVirt)){
                LOG.debug("Rejecting outside traffic from: " + remoteAddr);
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Can't reach serviceV from external clients.");
                return;
            }
            dispatch(request, response, runner, httpVirt);
        } else {
            LOG.warn("No HttpVirtRunner was found to answer: " + request.getPathInfo());
        }

        response.flushBuffer();
    }

    /**
     * Rejects only when restriction is on, the caller is not a local address and the virt is not
     * routing; a routing virt accepts outside callers.
     */
    private boolean shouldRejectTraffic(String remoteAddr, HttpVirt httpVirt) {
        if( restrictOutsideTraffic
                && isExternalRequest(remoteAddr)
                && !httpVirt.isRouteModeEnabled()){
            return true;
        }
        return false;
    }

    private HttpVirtRunner selectVirtRunner(int localPort) {
        return runners.get(localPort);
    }

    /**
     * The request event is posted asynchronously before the virt runs, so listeners may see it
     * while the response is still being made. A VirtDispatchException becomes a 500 error carrying
     * its message; if sending that fails too, it is only logged.
     */
    protected void dispatch(HttpServletRequest req, HttpServletResponse res, HttpVirtRunner virtRunner, HttpVirt virt) {
        try {
            HttpVirtRequestImpl httpVirtRequest = new HttpVirtRequestImpl(req, res);
            eventBus.postAsync(new SvpOnHttpRequestMessage(virtRunner, httpVirtRequest));
            VirtResponse virtResponse = virt.dispatch(virtRunner, httpVirtRequest);

            // A response that is not an HttpVirtResponse posts no response event.
            if (virtResponse instanceof HttpVirtResponse) {
                postMockResponseMessage(virtRunner, virt, (HttpVirtResponse) virtResponse);
            }
        } catch (VirtDispatchException e) {
            // todo generate exception response
            try {
                res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to dispatch request: " + e.getMessage());

            } catch (Exception e1) {
                LOG.error("Failed to dispatch HttpVirtRequest", e1);
            }
        }
    }

    /**
     * Chooses the event by virt class: REST virts post a REST message, WSDL virts a SOAP message,
     * and any other type is logged and posts nothing.
     */
    private void postMockResponseMessage(HttpVirtRunner virtRunner, HttpVirt virt, HttpVirtResponse mockResponse) {
        if (virt instanceof SoapUIRestVirt) {
            eventBus.postAsync(new SvpOnRestMockResponseMessage(virtRunner, mockResponse));
        } else if (virt instanceof SoapUIWsdlVirt) {
            eventBus.postAsync(new SvpOnSoapMockResponseMessage(virtRunner, mockResponse));
        } else {
            LOG.warn("HttpVirtServerHandler does not know how to handle responses from virts of type: "
                     + virt.getClass().getName());
        }
    }

    /**
     * An exact string match against the local set, so any address form not in the set counts as
     * external.
     */
    private boolean isExternalRequest(String remoteAddr){
        return !this.localAddresses.contains(remoteAddr);
    }

}
