/*
 * Base Virt that takes its name, ID, settings and constraints from a wrapped mock service and
 * sends each request to either a regular or an error dispatch. dispatch stores the mock run
 * context in the VirtContext. It then uses errorDispatch while the constraints' error window
 * covers the seconds since the runner last started, and regularDispatch otherwise. onStart and
 * onStop set or clear the running flag, onStart also records the runner, and each runs the mock
 * service's start or stop script, only logging its failures.
 */
package com.welvitro.servicev.core.engine.impl;

import com.eviware.soapui.impl.wsdl.mock.WsdlMockRunContext;
import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.model.mock.MockRunner;
import com.eviware.soapui.ready.LicenseCheckUtils;
import com.eviware.soapui.ready.virt.constraints.VirtConstraints;
import com.eviware.soapui.ready.virt.constraints.error.VirtError;
import com.eviware.soapui.support.listener.ListenerRegistry;
import com.welvitro.servicev.core.engine.VirtContext;
import com.welvitro.servicev.core.engine.VirtRunner;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.core.model.VirtDispatchException;
import com.welvitro.servicev.core.model.VirtRequest;
import com.welvitro.servicev.core.model.VirtResponse;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public abstract class AbstractVirt<VirtRunnerType extends VirtRunner, MockServiceType extends GenericMockService, Response extends VirtResponse, Req extends VirtRequest>
        implements Virt<VirtRunnerType, Req> {

    protected final MockServiceType mockService;
    protected VirtRunnerType virtRunner;
    /**
     * Set in onStart and cleared in onStop; subclasses read it through isRunning().
     */
    private boolean isRunning;
    protected final ListenerRegistry listenerRegistry;
    private final Logger log;

    protected AbstractVirt(MockServiceType mockService, ListenerRegistry listenerRegistry, Logger logger) {
        this.mockService = mockService;
        this.listenerRegistry = listenerRegistry;
        log = logger;
    }

    protected abstract MockRunner getMockRunner();

    @Override
    public MockServiceType getGenericMockService() {
        return mockService;
    }

    @Override
    public String getName() {
        return mockService.getName();
    }

    @Override
    public String getDescription() {
        return mockService.getDescription();
    }

    @Override
    public String getVirtID() {
        return mockService.getId();
    }

    @Override
    public void setAutoStart(boolean autoStart) {
        // Kept in the mock service settings as the string "true" or "false" under the autoStart
        // key.
        mockService.getSettings().setString("autoStart", String.valueOf(autoStart));
    }

    @Override
    public VirtConstraints getConstraints() {
        return mockService.getConstraints();
    }

    @Override
    public void simulateDelay() {
        // Both values are summed and passed to Thread.sleep as milliseconds, so 200 and 50 give a
        // 250 ms pause; a sum of zero or less skips the sleep.
        final long delay = getConstraints().getLatency() + getConstraints().getMinApplicationDelay();
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    protected abstract WsdlMockRunContext getMockRunContext();

    protected abstract Response errorDispatch(VirtContext context, Req virtRequest) throws Exception;

    protected abstract Response regularDispatch(Req virtRequest) throws VirtDispatchException;

    protected boolean shouldCheckVirtError(VirtError virtError) {
        return true;
    }

    private boolean shouldDispatchRegularMessage(VirtContext context) {
        // Without ServiceV access no error simulation happens, and every request takes the regular
        // path.
        if (!LicenseCheckUtils.userHasAccessToServiceV()) return true;

        final VirtError virtError = getConstraints().getVirtError();
        // A negative start time or duration disables the error window.
        if (shouldCheckVirtError(virtError) && virtError.getStartTime() >= 0 && virtError.getDuration() >= 0) {
            // Whole seconds since the runner last started; the cast requires the context passed to
            // dispatch to be a VirtRunner.
            int elapsedSeconds = (int) ((System.currentTimeMillis() - ((VirtRunner) context).getLastStartedTime()) / 1000);
            int fullDuration = virtError.getStartTime() + virtError.getDuration();
            // With start time 10 and duration 5, errors are returned for elapsed seconds 10
            // through 15; if endless is set, they are returned from second 10 on without end.
            if (elapsedSeconds >= virtError.getStartTime() && (elapsedSeconds <= fullDuration || virtError.getEndless())) {
                log.debug("Dispatching error result");
                return false;
            }
        }
        return true;
    }

    /**
     * Executes this Virt passing the data from the specified request.
     * <p/>
     * This is basically the heart of the Virt and what it does to the requests
     * is very Virt-specific.
     */
    @Nullable
    @Override
    public final Response dispatch(VirtContext context, final Req virtRequest) throws VirtDispatchException {
        // Set before either branch, so the run context is present in the VirtContext under this
        // key whichever dispatch runs.
        context.setProperty("MockRunContext", getMockRunContext());
        final Response response;
        if (shouldDispatchRegularMessage(context)) {
            response = regularDispatch(virtRequest);
        } else {
            try {
                response = errorDispatch(context, virtRequest);
            } catch (Exception e) {
                // Wraps any error-path failure so that callers only ever see
                // VirtDispatchException.
                throw new VirtDispatchException(e);
            }
        }
        return response;
    }

    @Override
    public VirtRunnerType getVirtRunner() {
        return virtRunner;
    }

    @Override
    public void onStart(VirtRunnerType virtRunner) {
        this.virtRunner = virtRunner;
        isRunning = true;
        // run startScript
        try {
            // Runs after the running flag is set, so a failing start script is logged but the Virt
            // still counts as running.
            getGenericMockService().runStartScript((WsdlMockRunContext) getMockRunner().getMockContext(),
                    getMockRunner());
        } catch (Exception e) {
            log.error("Error calling startScript", e);
        }
    }

    protected boolean isRunning() {
        return isRunning;
    }

    @Override
    public void onStop() {
        isRunning = false;
        // run stopScript
        try {
            getGenericMockService().runStopScript((WsdlMockRunContext) getMockRunner().getMockContext(),
                    getMockRunner());
        } catch (Exception e) {
            log.error("Error calling stopScript", e);
        }
    }
}
