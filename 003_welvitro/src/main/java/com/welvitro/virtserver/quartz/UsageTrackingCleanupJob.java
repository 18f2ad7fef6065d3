/*
 * Deletes usage statistics rows older than the configured retention, once a day at midnight. It
 * also defines the day counts that AuditLogCleanupJob and HarLogJob import for their own retention
 * math. doJob converts the retention time and unit into a cutoff Instant and passes it to
 * StatisticsDAO.cleanOldEntries.
 */
package com.welvitro.virtserver.quartz;

import com.google.inject.Inject;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.dao.StatisticsDAO;

import de.spinscale.dropwizard.jobs.Job;
import de.spinscale.dropwizard.jobs.annotations.On;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execute job everyday at midnight
 */
@On("0 0 0 * * ?")
public class UsageTrackingCleanupJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(UsageTrackingCleanupJob.class);
    /**
     * Fixed approximations: a year is always 365 days and a month 30, whatever the calendar says.
     * For example, 6 MONTHS becomes 180 days.
     */
    public static final int DAYS_IN_YEAR = 365;
    public static final int DAYS_IN_MONTH = 30;
    public static final int DAYS_IN_WEEK = 7;
    private final ConfigurationContainer configuration;
    private final StatisticsDAO statisticsDao;

    /**
     * Creates a new UsageTrackingCleanupJob with the given configuration
     *
     * @param configuration, the Configuration to be used
     */
    @Inject
    public UsageTrackingCleanupJob(final ConfigurationContainer configuration, final StatisticsDAO statisticsDao) {
        this.configuration = configuration;
        this.statisticsDao = statisticsDao;
    }

    @Override
    public void doJob(JobExecutionContext context) {
        // No enable flag or trackingUsage setting is checked, so old entries are cleaned on every
        // run.
        logger.debug("Running UsageTrackingCleanupjob");
        // Instant.minus accepts no unit longer than DAYS, so years, months and weeks are converted
        // to days first. For example, 3 WEEKS becomes 21 days.
        if (configuration.getKeepUsageDataUnit().equals(ChronoUnit.YEARS)) {
            statisticsDao.cleanOldEntries(Instant.now().minus(configuration.getKeepUsageDataTime() * DAYS_IN_YEAR, ChronoUnit.DAYS));
        } else if (configuration.getKeepUsageDataUnit().equals(ChronoUnit.MONTHS)) {
            statisticsDao.cleanOldEntries(Instant.now().minus(configuration.getKeepUsageDataTime() * DAYS_IN_MONTH, ChronoUnit.DAYS));
        } else if (configuration.getKeepUsageDataUnit().equals(ChronoUnit.WEEKS)) {
            statisticsDao.cleanOldEntries(Instant.now().minus(configuration.getKeepUsageDataTime() * DAYS_IN_WEEK, ChronoUnit.DAYS));
        } else {
            // Other units pass straight through; for example, 48 HOURS cuts off at now minus 48
            // hours.
            statisticsDao.cleanOldEntries(Instant.now().minus(configuration.getKeepUsageDataTime(), configuration.getKeepUsageDataUnit()));
        }
    }
}
