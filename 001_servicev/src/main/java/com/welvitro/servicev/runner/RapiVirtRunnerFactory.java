package com.welvitro.servicev.runner;

import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.ready.virt.ReadyApiVirtRunner;

/**
 * Makes the Virt runner of a project's test run for the engine's VirtRunnerRegistry. The engine's
 * runner type declares no members; the Virts themselves are started and stopped through
 * VirtControlMessages.
 */
public class RapiVirtRunnerFactory {

    public ReadyApiVirtRunner create(WsdlProject project) {
        // Each call returns a new anonymous runner that holds no state of its own.
        return new ReadyApiVirtRunner() {
        };
    }
}
