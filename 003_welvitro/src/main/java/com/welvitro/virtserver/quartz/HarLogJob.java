/*
 * Rotates HAR log files once a day and, when enabled, deletes rotated files whose timestamp is
 * older than the configured retention. doJob first asks HttpVirtEngine to rotate, then scans the
 * virt log directory through a DirectoryStream filter that calls isExpiredHarLog for each file
 * name. Matching files are deleted one at a time. Failures are reported in two ways: an unreadable
 * directory or timestamp becomes a FAILURE HarLogsRemovedMessage on the event bus, and a file that
 * cannot be deleted is only logged.
 */
package com.welvitro.virtserver.quartz;

import static com.welvitro.virtserver.quartz.UsageTrackingCleanupJob.DAYS_IN_MONTH;
import static com.welvitro.virtserver.quartz.UsageTrackingCleanupJob.DAYS_IN_WEEK;
import static com.welvitro.virtserver.quartz.UsageTrackingCleanupJob.DAYS_IN_YEAR;

import com.google.inject.Inject;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.http.impl.HttpVirtEngine;
import com.welvitro.servicev.event.HarLogsRemovedMessage;

import de.spinscale.dropwizard.jobs.Job;
import de.spinscale.dropwizard.jobs.annotations.On;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cron fields are seconds, minutes and hours, so this fires at 00:00:30, thirty seconds after the
 * midnight cleanup jobs.
 */
@On("30 0 0 * * ?") //every day
public class HarLogJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(HarLogJob.class);
    /**
     * The pattern must match the timestamp embedded in rotated file names. DateTimeFormatter is
     * immutable, so one instance serves every run.
     */
    private final DateTimeFormatter timestampFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private final ConfigurationContainer configuration;
    private final ReadyApiEventBus eventBus;
    private final HttpVirtEngine virtEngine;

    @Inject
    public HarLogJob(final HttpVirtEngine virtEngine, final ConfigurationContainer configuration, final ReadyApiEventBus eventBus) {
        this.eventBus = eventBus;
        this.configuration = configuration;
        this.virtEngine = virtEngine;
    }

    @Override
    public void doJob(JobExecutionContext context) {
        // Rotation comes before the cleanup scan, so the scan sees the directory as rotation left
        // it.
        if(configuration.isHarLogEnabled()) {
            logger.debug("Running HarLogJob");
            // rotate har files
            virtEngine.rotateHarLogFiles();

            // remove old har files
            if(configuration.isRemoveOldHarLogsEnabled()) {
                // The filter runs lazily, once per directory entry while the stream is iterated,
                // and reads the retention unit from the configuration each time.
                DirectoryStream.Filter<Path> filter = path -> isExpiredHarLog(path.getFileName().toString(), configuration.getKeepHarLogUnit());

                // try-with-resources closes the directory stream even when a delete throws. If the
                // directory cannot be opened, a failure event is posted instead of the exception
                // propagating.
                try(DirectoryStream<Path> dirStream = Files.newDirectoryStream(ReadyApiPaths.readyApiVirtLogDir(), filter)) {
                    dirStream.forEach(path -> {
                        try {
                            // A failed delete is only logged, and the loop goes on with the
                            // remaining files.
                            Files.delete(path);
                        } catch (IOException e) {
                            logger.warn("HarLogCleanup job could not delete har logfile: " + path.toString());
                        }
                    });
                } catch (IOException ex) {
                    eventBus.postAsync(new HarLogsRemovedMessage("", Instant.now(), "",
                            "HarLogCleanup job could not read the HAR logs directory", AuditLog.ActivityResult.FAILURE));
                }
            }
        }
    }

    private boolean isExpiredHarLog(final String logFileName, final ChronoUnit configUnit) {
        boolean isExpired = false;
        try{
            // The timestamp is taken from between the first '-' and the first '.', as in
            // "<prefix>-yyyyMMdd_HHmmss.<ext>". With no '-', indexOf returns -1 and the substring
            // starts at 0. With no '.', or a '.' before the '-', substring throws
            // StringIndexOutOfBoundsException, which is caught below. The time is local and is
            // compared with LocalDateTime.now().
            LocalDateTime time = LocalDateTime.parse(logFileName.substring(logFileName.indexOf("-") + 1, logFileName.indexOf(".")), timestampFormatter);

            LocalDateTime expirationTime;
            // Uses the same fixed day counts as the other cleanup jobs, so 1 YEARS expires files
            // older than 365 days.
            if(configUnit.equals(ChronoUnit.YEARS)) {
                expirationTime = LocalDateTime.now().minus(configuration.getKeepHarLogTime() * DAYS_IN_YEAR, ChronoUnit.DAYS);
            } else if(configUnit.equals(ChronoUnit.MONTHS)) {
                expirationTime = LocalDateTime.now().minus(configuration.getKeepHarLogTime() * DAYS_IN_MONTH, ChronoUnit.DAYS);
            } else if(configUnit.equals(ChronoUnit.WEEKS)) {
                expirationTime = LocalDateTime.now().minus(configuration.getKeepHarLogTime() * DAYS_IN_WEEK, ChronoUnit.DAYS);
            } else {
                expirationTime = LocalDateTime.now().minus(configuration.getKeepHarLogTime(), configUnit);
            }

            if (time.isBefore(expirationTime)) {
                isExpired = true;
            }
        } catch (DateTimeException | IndexOutOfBoundsException e) {
            eventBus.postAsync(new HarLogsRemovedMessage("", Instant.now(), "",
                    "HarLogCleanup job could not parse the timestamp on logfile: " + logFileName, AuditLog.ActivityResult.FAILURE));
        }
        return isExpired;
    }

}
