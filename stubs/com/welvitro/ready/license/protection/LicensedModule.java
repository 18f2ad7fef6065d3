// Stand-in for the licence library (com.welvitro.ready.license): it always refuses; no licence is ever found or granted.
package com.welvitro.ready.license.protection;

import com.welvitro.ready.core.ReadyApiPaths;

/**
 * The modules a licence may be issued for.
 */
public enum LicensedModule {

    VirtServer("virtserver-license.key");

    private final String licenseFileName;

    LicensedModule(String licenseFileName) {
        this.licenseFileName = licenseFileName;
    }

    /**
     * Where an installed licence file for this module would be, in the data dir. The stand-in never
     * writes or reads it.
     */
    public String getLicenseFilePath() {
        return ReadyApiPaths.relativeToReadyApiDataDir(licenseFileName).toString();
    }
}
