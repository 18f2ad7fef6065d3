package com.welvitro.virtserver.health;

import com.codahale.metrics.health.HealthCheck;

/**
 * Placeholder health check for dropwizard that always reports healthy.
 */
public class DropWizardHealthCheck extends HealthCheck {
    /**
     * Always reports healthy and checks nothing.
     */
    protected Result check() throws Exception {
        return Result.healthy();
    }
}
