// Stand-in for the licence library (com.welvitro.ready.license): it always refuses; no licence is ever found or granted.
package com.welvitro.ready.license;

import java.time.LocalDate;

/**
 * The details of a licence. The stand-in never makes one; test doubles may.
 */
public class LicenseInfo {

    private final String organization;
    private final String licenseId;
    private final boolean professionalLicense;
    private final int numberOfAllowedRunningVirts;
    private final LocalDate expiryDate;

    public LicenseInfo(String organization, String licenseId, boolean professionalLicense,
                       int numberOfAllowedRunningVirts, LocalDate expiryDate) {
        this.organization = organization;
        this.licenseId = licenseId;
        this.professionalLicense = professionalLicense;
        this.numberOfAllowedRunningVirts = numberOfAllowedRunningVirts;
        this.expiryDate = expiryDate;
    }

    public String getOrganization() {
        return organization;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public boolean isProfessionalLicense() {
        return professionalLicense;
    }

    public int getNumberOfAllowedRunningVirts() {
        return numberOfAllowedRunningVirts;
    }

    public LocalDate getExpiryDate() {
        return expiryDate;
    }
}
