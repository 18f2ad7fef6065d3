/*
 * Holds the keystore and truststore locations and passwords as plain mutable bean properties that
 * are set and read through paired accessors. Bean Validation rejects a null or zero-length
 * keystore path, keystore password or key password, while the truststore pair carries no
 * constraint.
 */
package com.welvitro.virtserver.config;

import javax.validation.Valid;

import org.hibernate.validator.constraints.NotEmpty;

public class VirtSSLSettings {

    /**
     * Validation fails when this is null or has zero length, and the same holds for the two
     * keystore passwords below.
     */
    @Valid
    @NotEmpty
    private String virtKeystorePath;
    @Valid
    @NotEmpty
    private String virtKeystorePassword;
    @Valid
    @NotEmpty
    private String virtKeyPassword;

    /**
     * Unconstrained, so after validation the truststore path and password may still be null or
     * empty, and any reader must handle their absence.
     */
    private String virtTrustStorePath;
    private String virtTrustStorePassword;

    public String getVirtKeystorePath() {
        return virtKeystorePath;
    }


    public void setVirtKeystorePath(String virtKeystorePath) {
        this.virtKeystorePath = virtKeystorePath;
    }


    public String getVirtKeystorePassword() {
        return virtKeystorePassword;
    }

    public void setVirtKeystorePassword(String virtKeystorePassword) {
        this.virtKeystorePassword = virtKeystorePassword;
    }

    public String getVirtKeyPassword() {
        return virtKeyPassword;
    }


    public void setVirtKeyPassword(String virtKeyPassword) {
        this.virtKeyPassword = virtKeyPassword;
    }

    public String getVirtTrustStorePassword() {
        return virtTrustStorePassword;
    }

    public void setVirtTrustStorePassword(String virtTrustStorePassword) {
        this.virtTrustStorePassword = virtTrustStorePassword;
    }

    public String getVirtTrustStorePath() {
        return virtTrustStorePath;
    }

    public void setVirtTrustStorePath(String virtTrustStorePath) {
        this.virtTrustStorePath = virtTrustStorePath;
    }

}
