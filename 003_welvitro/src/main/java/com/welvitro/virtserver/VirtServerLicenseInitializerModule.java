/*
 * Supplies the headless license initializer base class with fixed VirtServer settings through its
 * constructor.
 */
package com.welvitro.virtserver;

import com.welvitro.ready.license.headless.HeadlessLicenseInitializerModule;
import com.welvitro.ready.license.protection.LicensedModule;

public class VirtServerLicenseInitializerModule extends HeadlessLicenseInitializerModule {
    public VirtServerLicenseInitializerModule() {
        // The array holds exactly one module, VirtServer, paired with its product info class.
        super(new LicensedModule[]{LicensedModule.VirtServer}, VirtServerModule.VirtServerProductInfo.class);
    }
}
