package com.welvitro.servicev.event.license;

import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.ready.license.LicenseInfo;

/**
 * Posted when a virt start was refused because the licence allows no more running virts.
 */
public class LicenseLimitReachedMessage implements ReadyApiMessage {

    private final String message;
    private final LicenseInfo licenseInfo;

    public LicenseLimitReachedMessage(String message, LicenseInfo licenseInfo) {
        this.message = message;
        this.licenseInfo = licenseInfo;
    }
}
