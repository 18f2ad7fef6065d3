/*
 * Resends usage events stored through UsageEventsDAO, at application start and then every five
 * minutes. The constructor builds the usage server endpoint from the configuration and the
 * credentials from system properties. doJob probes that endpoint with an authenticated OPTIONS
 * request. Only on a 200 response, and only if stored events exist, each entry is converted to
 * JSON and handed to UsageEventPublisher together with its id.
 */
package com.welvitro.virtserver.quartz;

import com.google.inject.Inject;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.dao.UsageEventsDAO;
import com.welvitro.virtserver.db.model.UsageEventEntry;
import com.welvitro.virtserver.usage.UsageEventPublisher;

import de.spinscale.dropwizard.jobs.Job;
import de.spinscale.dropwizard.jobs.annotations.On;
import de.spinscale.dropwizard.jobs.annotations.OnApplicationStart;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OnApplicationStart
@On("0 0/5 * * * ?")
public class SendBackUpEventsJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(SendBackUpEventsJob.class);
    private static final String OPTIONS_METHOD = "OPTIONS";

    private final UsageEventPublisher usageEventPublisher;
    private final UsageEventsDAO usageEventsDao;
    /**
     * These stay null when no usage server is configured. isServerReachable then fails inside its
     * catch-all and returns false, so doJob sends nothing.
     */
    private String usageServerUrl;
    private String usageServerUser;
    private String usageServerPassword;

    @Inject
    public SendBackUpEventsJob(final ConfigurationContainer configurationContainer, final UsageEventPublisher usageEventPublisher,
                               final UsageEventsDAO usageEventsDao) {
        this.usageEventsDao = usageEventsDao;
        this.usageEventPublisher = usageEventPublisher;
        if(configurationContainer.isUsageServerConfigured()) {
            this.usageServerUrl = configurationContainer.getUsageServerUrl() + "/usageEvents";
            // Each credential falls back to a fixed literal when its system property is unset.
            this.usageServerUser = System.getProperty("usageServer.user") != null ? System.getProperty("usageServer.user") : "<usage-server-user>";
            this.usageServerPassword = System.getProperty("usageServer.password") != null ? System.getProperty("usageServer.password") : "<usage-server-password>";
        }
    }

    @Override
    public void doJob(JobExecutionContext context) {
        // && short-circuits, so the event count is queried only after the server has answered 200.
        if(isServerReachable() && usageEventsDao.countEvents() > 0) {
            // findAll loads every stored entry, and each one is published separately.
            usageEventsDao.findAll().forEach(this::sendEvent);
        }
    }


    private void sendEvent(UsageEventEntry eventEntry) {
        final JSONObject event = new JSONObject();
        try {
            // if virtId is not present don't send it with the JSONObject
            if(StringUtils.isNotBlank(eventEntry.getVirtId())) {
                event.put("virtId", eventEntry.getVirtId());
            }
            event.put("virtServerId", eventEntry.getVirtServerId());
            event.put("timeStamp", eventEntry.getTimeStamp());
            event.put("eventType", eventEntry.getEventType());
        } catch (JSONException e) {
            logger.error("Unable to create event object.", e);
        }
        usageEventPublisher.publishOldEventAndDeleteOnSuccess(event, eventEntry.getId());
    }

    private boolean isServerReachable() {
        try {
            // setFollowRedirects is static and applies to every HttpURLConnection in the JVM. With
            // redirects off, a 3xx reply is returned as-is and counts as unreachable.
            HttpURLConnection.setFollowRedirects(false);
            final HttpURLConnection con = (HttpURLConnection) new URL(usageServerUrl).openConnection();
            String plainCredentials = usageServerUser + ":" + usageServerPassword;
            // Basic authentication sends Base64 of "user:password" encoded as UTF-8.
            String base64Credentials = Base64.getEncoder().encodeToString(plainCredentials.getBytes(StandardCharsets.UTF_8));
            con.setRequestProperty("Authorization", "Basic " + base64Credentials);
            con.setRequestMethod(OPTIONS_METHOD);
            con.connect();
            try {
                // Only 200 counts as reachable; for example, 204 or 401 returns false.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return true;
                }
            } finally {
                // Runs after the response code has been read, whether or not it was 200.
                con.disconnect();
            }
        } catch (Exception ignored) {}
        return false;
    }
}
