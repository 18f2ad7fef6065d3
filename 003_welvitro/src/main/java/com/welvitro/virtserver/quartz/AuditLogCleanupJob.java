/*
 * Deletes audit log entries older than a configured retention period, once a day at midnight.
 * doJob reads the enable flag from the configuration on every run. When the flag is set,
 * cleanOldAuditLogs turns the retention time and unit into a cutoff Instant and passes it to
 * AuditDAO.deleteOldAuditInfo.
 */
package com.welvitro.virtserver.quartz;

import static com.welvitro.virtserver.quartz.UsageTrackingCleanupJob.DAYS_IN_MONTH;
import static com.welvitro.virtserver.quartz.UsageTrackingCleanupJob.DAYS_IN_WEEK;
import static com.welvitro.virtserver.quartz.UsageTrackingCleanupJob.DAYS_IN_YEAR;

import com.google.inject.Inject;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.dao.AuditDAO;

import de.spinscale.dropwizard.jobs.Job;
import de.spinscale.dropwizard.jobs.annotations.On;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@On("0 0 0 * * ?") //every day
public class AuditLogCleanupJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(AuditLogCleanupJob.class);

    private final ConfigurationContainer configuration;
    private final AuditDAO auditDao;

    @Inject
    public AuditLogCleanupJob(final ConfigurationContainer configuration, final AuditDAO auditDao) {
        this.configuration = configuration;
        this.auditDao = auditDao;
    }

    @Override
    public void doJob(JobExecutionContext context) {
        // The flag is read from the configuration on each run, not stored at construction, so no
        // DAO call is made while it is off.
        if(configuration.isRemoveOldAuditLogs()) {
            logger.debug("Running AuditLogCleanupJob");
            cleanOldAuditLogs();
        }
    }

    private void cleanOldAuditLogs() {
        // Instant.minus accepts no unit longer than DAYS, so years, months and weeks become fixed
        // day counts. For example, 2 MONTHS gives 2 * 30 = 60 days before now.
        if(configuration.getKeepAuditLogUnit().equals(ChronoUnit.YEARS)) {
            this.auditDao.deleteOldAuditInfo(Instant.now().minus(configuration.getKeepAuditLogTime() * DAYS_IN_YEAR, ChronoUnit.DAYS));
        } else if(configuration.getKeepAuditLogUnit().equals(ChronoUnit.MONTHS)) {
            this.auditDao.deleteOldAuditInfo(Instant.now().minus(configuration.getKeepAuditLogTime() * DAYS_IN_MONTH, ChronoUnit.DAYS));
        } else if(configuration.getKeepAuditLogUnit().equals(ChronoUnit.WEEKS)) {
            this.auditDao.deleteOldAuditInfo(Instant.now().minus(configuration.getKeepAuditLogTime() * DAYS_IN_WEEK, ChronoUnit.DAYS));
        } else {
            // Any other unit, such as DAYS or HOURS, goes straight to Instant.minus. Units above
            // DAYS other than the three handled above make Instant.minus throw
            // UnsupportedTemporalTypeException.
            this.auditDao.deleteOldAuditInfo(Instant.now().minus(configuration.getKeepAuditLogTime(), configuration.getKeepAuditLogUnit()));
        }
    }
}
