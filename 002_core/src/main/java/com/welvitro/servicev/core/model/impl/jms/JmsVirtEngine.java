/*
 * Starts and stops JMS virts on behalf of the virt engine base class. doStart creates a runner,
 * calls its onStart, then wires a consumer and the producers for each mock operation of the virt's
 * service; doStop releases the runner's connections and then calls onStop. canStart refuses a virt
 * whose service is licensed and lacks a valid license, and anything that is not a JmsVirt. The
 * start and stop message factories return the JMS-specific message types.
 */
package com.welvitro.servicev.core.model.impl.jms;

import com.eviware.soapui.model.Licensed;
import com.google.inject.Inject;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.engine.impl.AbstractVirtEngine;
import com.welvitro.servicev.core.engine.impl.jms.JmsVirt;
import com.welvitro.servicev.core.license.VirtEngineLicense;
import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.servicev.event.SvpOnVirtStartMessage;
import com.welvitro.servicev.event.SvpOnVirtStopMessage;
import com.welvitro.servicev.event.jms.SvpOnJmsVirtStartMessage;
import com.welvitro.servicev.event.jms.SvpOnJmsVirtStopMessage;

import java.util.List;

@ReadyApiEventHandler
public class JmsVirtEngine extends AbstractVirtEngine<JmsVirt, JmsVirtRunner> {
    @Inject
    public JmsVirtEngine(VirtEngineLicense virtEngineLicense, ReadyApiEventBus eventBus) {
        super(virtEngineLicense, eventBus);
    }

    @Override
    public JmsVirtRunner doStart(JmsVirt virt) throws SvpException {
        // The runner registers itself on its event bus in its constructor, which is why the
        // failure path below has to unregister it.
        JmsVirtRunner runner = new JmsVirtRunner(virt, eventBus, this);
        JmsConnectionManager connections = runner.getConnections();
        // The operation list is raw and cast per element below; each entry is expected to be a
        // JmsMockOperation.
        List mockOperations = virt.getGenericMockService().getMockOperationList();
        // onStart runs before any connection is opened, so a failure during wiring must go through
        // doStop to pair it with onStop.
        runner.onStart();

        try {
            for (JmsMockOperation mockOperation : (List<JmsMockOperation>) mockOperations) {
                runner.initializeConsumer(mockOperation, virt, connections);
                runner.initializeProducers(mockOperation, connections);
            }
        } catch (NoClassDefFoundError error) {
            JmsVirtRunner.showSetCorrectHermesPath(error);
            // The connections opened so far are released and the runner leaves the bus.
            doStop(runner);
            runner.getEventBus().unregister(runner);
            throw new SvpException("Unable to initialize JMS Virt Runner", error);
        }

        return runner;
    }

    @Override
    public boolean canStart(Virt virt) {
        // The license check comes first, so an unlicensed JMS virt is refused even though its type
        // matches.
        if (virt.getGenericMockService() instanceof Licensed && !((Licensed) virt.getGenericMockService()).isLicenseOk()) {
            return false;
        }
        return virt instanceof JmsVirt;
    }

    @Override
    public void doStop(JmsVirtRunner runner) throws SvpException {
        runner.getConnections().release();
        runner.onStop();
    }

    @Override
    protected SvpOnVirtStartMessage<JmsVirtRunner> createVirtStartMessage(JmsVirtRunner runner) {
        return new SvpOnJmsVirtStartMessage(runner);
    }

    @Override
    protected SvpOnVirtStopMessage<JmsVirtRunner> createVirtStopMessage(JmsVirtRunner runner) {
        return new SvpOnJmsVirtStopMessage(runner);
    }
}
