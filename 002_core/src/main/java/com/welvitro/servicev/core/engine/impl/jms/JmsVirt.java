/*
 * Runs a JMS virtual service on top of AbstractVirt, and hands the soapUI mock service an inner
 * MockRunner facade that reports this virt's state and forwards result queries to a
 * JmsMockDispatcher. The constructor builds the run context and then the dispatcher from it, and
 * nearly all request handling goes through that dispatcher. createMessageListener has the
 * dispatcher listen on an operation over a live connection, with this virt as the target.
 * dispatch(JmsVirtRequest) posts asynchronous request and response events around the inherited
 * dispatch. The live connection is set from outside and is released when the facade is stopped or
 * released.
 */
package com.welvitro.servicev.core.engine.impl.jms;

import com.eviware.soapui.impl.wsdl.mock.DispatchException;
import com.eviware.soapui.impl.wsdl.mock.WsdlMockRunContext;
import com.eviware.soapui.model.Releasable;
import com.eviware.soapui.model.mock.MockResult;
import com.eviware.soapui.model.mock.MockRunContext;
import com.eviware.soapui.model.mock.MockRunner;
import com.eviware.soapui.ready.virt.constraints.error.VirtError;
import com.eviware.soapui.support.listener.ListenerRegistry;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.servicev.core.engine.VirtContext;
import com.welvitro.servicev.core.engine.impl.AbstractVirt;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.VirtDispatchException;
import com.welvitro.servicev.core.model.impl.JmsMockService;
import com.welvitro.servicev.core.model.impl.jms.JmsLiveConnection;
import com.welvitro.servicev.core.model.impl.jms.JmsMockDispatcher;
import com.welvitro.servicev.core.model.impl.jms.JmsMockOperation;
import com.welvitro.servicev.core.model.impl.jms.JmsMockRequest;
import com.welvitro.servicev.core.model.impl.jms.JmsMockResponse;
import com.welvitro.servicev.core.model.impl.jms.JmsMockResult;
import com.welvitro.servicev.core.model.impl.jms.JmsVirtRequest;
import com.welvitro.servicev.core.model.impl.jms.JmsVirtResponse;
import com.welvitro.servicev.core.model.impl.jms.JmsVirtRunner;
import com.welvitro.servicev.event.SvpOnRequestMessage;
import com.welvitro.servicev.event.jms.SvpOnJmsVirtResponseMessage;

import javax.jms.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmsVirt extends AbstractVirt<JmsVirtRunner, JmsMockService, JmsVirtResponse, JmsVirtRequest> {

    private final WsdlMockRunContext mockRunContext;
    private JmsMockDispatcher dispatcher;

    /**
     * Adapts this virt to soapUI's MockRunner: start does nothing, stop and release free the live
     * connection, and result calls go to the dispatcher or the runner's transaction log.
     */
    private class JmsMockRunner implements MockRunner<JmsMockRequest, JmsMockResponse> {

        @Override
        public void start() throws Exception { }

        @Override
        public void stop() {
            // The volatile field is read once into a local, so the null check and the release act
            // on the same connection even if setLiveConnection runs at the same time.
            Releasable liveConnection = JmsVirt.this.liveConnection;
            if (liveConnection != null) {
                liveConnection.release();
            }
        }

        @Override
        public boolean isRunning() {
            return JmsVirt.this.isRunning();
        }

        @Override
        public MockRunContext getMockContext() {
            return mockRunContext;
        }

        @Override
        public MockResult<JmsMockRequest, JmsMockResponse> dispatchRequest(JmsMockRequest request, JmsMockResponse response) throws DispatchException {
            return dispatcher.dispatchRequest(request, response);
        }

        @Override
        public int getMockResultCount() {
            return dispatcher.getMockResultCount();
        }

        @Override
        public JmsMockResult getMockResultAt(int index) {
            return dispatcher.getMockResultAt(index);
        }

        @Override
        public void setLogEnabled(boolean enabled) {
            virtRunner.getTransactionLog().setEnabled( enabled );
        }

        @Override
        public void clearResults() {
            // Both stores are cleared, the transaction log and the dispatcher's own results,
            // because the result count and lookup read from the dispatcher.
            virtRunner.getTransactionLog().clearResults();
            dispatcher.clearResults();
        }

        @Override
        public void setMaxResults(long maxResults) {
            dispatcher.setMaxResults( maxResults );
        }

        @Override
        public void release() {
            stop();
        }
    }

    private final JmsMockRunner facade = new JmsMockRunner();
    private static final Logger log = LoggerFactory.getLogger(JmsVirt.class);
    private volatile JmsLiveConnection liveConnection;

    public JmsVirt(JmsMockService mockService, ListenerRegistry listenerRegistry) {
        super(mockService, listenerRegistry, log);
        mockService.setMockRunner(facade);
        // The context comes from the inherited generic mock service, and the dispatcher is created
        // only after it because it is built from this context.
        mockRunContext = new WsdlMockRunContext( getGenericMockService(), null  );
        dispatcher = mockService.createDispatcher(mockRunContext);
    }


    @Override
    protected MockRunner getMockRunner() {
        return facade;
    }

    @Override
    protected WsdlMockRunContext getMockRunContext() {
        return mockRunContext;
    }

    @Override
    protected JmsVirtResponse errorDispatch(VirtContext context, JmsVirtRequest request) throws Exception {
        return dispatcher.errorDispatch( context, request );
    }

    @Override
    protected JmsVirtResponse regularDispatch(JmsVirtRequest request) throws VirtDispatchException {
        // The simulated delay is applied before dispatching, so it adds to every regular JMS
        // answer.
        simulateDelay();
        return dispatcher.dispatchRequest( request );
    }

    @Override
    public void synchTo(RemoteVirtState remoteVirt) {
        remoteVirt.setTitle( getName() );
        remoteVirt.setVirtType( getClass().getSimpleName());
        remoteVirt.setDescription(getDescription());
        remoteVirt.setRunning(getVirtRunner() != null && getVirtRunner().isRunning());
    }

    @Override
    protected boolean shouldCheckVirtError(VirtError virtError) {
        // Returns false for every VirtError, unlike the HTTP virt, which checks codes above 200.
        return false;
    }

    public MessageListener createMessageListener(JmsMockOperation operation, JmsLiveConnection liveConnection) {
        // The dispatcher is given this virt as well as the operation and connection.
        return dispatcher.listenOn(operation, liveConnection, this);
    }

    public void dispatch(final JmsVirtRequest jmsRequest ) {
        try {
            // The request event is posted before dispatching, so listeners see it even when the
            // dispatch then fails.
            ReadyApiCoreModule.getEventBus().postAsync( new SvpOnRequestMessage( getVirtRunner(), jmsRequest ) );
            JmsVirtResponse response = dispatch( getVirtRunner(), jmsRequest );
            // A null response posts no response event.
            if ( response != null ) {
                ReadyApiCoreModule.getEventBus().postAsync( new SvpOnJmsVirtResponseMessage( getVirtRunner(), response ) );
            }
        } catch ( VirtDispatchException e ) {
            // Dispatch failures are logged and swallowed, so this method never throws
            // VirtDispatchException to its caller.
            log.warn("Failed to dispatch request", e );
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The base class's stop handling runs first, then the dispatcher is told the virt has
        // stopped.
        dispatcher.onVirtStop();
    }

    public void setLiveConnection(JmsLiveConnection liveConnection) {
        // The stored connection is the one the facade releases on stop.
        this.liveConnection = liveConnection;
    }
}
