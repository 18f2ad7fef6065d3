/*
 * Jackson mix-in that lifts the properties of DeploymentSummary's getVirtItem into the summary's
 * own JSON object.
 */
package com.welvitro.virtserver.resources.json.mixin;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.welvitro.servicev.core.model.RemoteVirtState;

public abstract class DeploymentSummaryMixIn {
    @JsonUnwrapped
    public abstract RemoteVirtState getVirtItem();
}
