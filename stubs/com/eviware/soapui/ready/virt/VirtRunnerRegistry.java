// Stand-in for the engine's virt runner registry: written from this project's callers; not the engine itself.
package com.eviware.soapui.ready.virt;

import com.eviware.soapui.impl.wsdl.WsdlProject;

/**
 * Holds the one provider that makes virt runners for projects.
 */
public class VirtRunnerRegistry {

    private static volatile VirtRunnerProvider runnerProvider;

    private VirtRunnerRegistry() {
    }

    /**
     * Replaces any provider set before.
     */
    public static void setRunnerProvider(VirtRunnerProvider provider) {
        runnerProvider = provider;
    }

    public interface VirtRunnerProvider {

        ReadyApiVirtRunner createRunner(WsdlProject project);
    }
}
