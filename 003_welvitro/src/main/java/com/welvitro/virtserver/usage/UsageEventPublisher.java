/*
 * Sends usage events as JSON to the configured usage server, running each send as a task on the
 * shared ReadyAPI thread pool. New events go out by POST with Basic authentication. When a send
 * fails, or the reply is not 200 or 201, the event is written to the database through
 * UsageEventsDAO, except heartbeats. Stored events are sent again by PUT through
 * publishOldEventAndDeleteOnSuccess, and their row is deleted only after a 200 reply. When no
 * usage server is configured, every publish method returns without doing anything.
 */
package com.welvitro.virtserver.usage;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.core.ThreadPools;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.dao.UsageEventsDAO;
import com.welvitro.virtserver.db.model.UsageEventEntry;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.http.HttpStatus.SC_OK;

public class UsageEventPublisher {

    /**
     * Password sent when the usageServer.password system property is not set.
     */
    public static final String DEFAULT_PASSPHRASE = "<usage-server-password>";

    public static final String USAGE_SERVER_USER = "usageServer.user";
    public static final String USAGE_SERVER_PASSPHRASE = "usageServer.password";

    public static final String AUTHORIZATION = "Authorization";
    public static final String BASIC = "Basic ";
    public static final String USAGE_EVENTS_PATH = "/usageEvents";
    public static final String COLON = ":";

    public static final String VIRT_ID = "virtId";
    public static final String VIRT_SERVER_ID = "virtServerId";
    public static final String TIME_STAMP = "timeStamp";
    public static final String EVENT_TYPE = "eventType";
    /**
     * User name sent when the usageServer.user system property is not set.
     */
    public static final String DEFAULT_USER = "smart";

    private static final Logger logger = LoggerFactory.getLogger(UsageEventPublisher.class);

    private static final String SERVER_ID_FILE_NAME = "virt-server-id.dat";
    private static final String RUNNING_VIRTS_KEY = "runningVirts";
    private static final String CONTENT_TYPE_HEADER = "content-type";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String UTF_8_ENCODING = "UTF-8";

    /**
     * Set only in the constructor when a usage server is configured, and null otherwise; every
     * public method checks usageServerConfigured before anything reads them.
     */
    private String usageEventsUrl;
    private String usageServerUser;
    private String usageServerPassword;
    private boolean usageServerConfigured = false;
    private final UsageEventsDAO usageEventsDao;

    @Inject
    public UsageEventPublisher(ConfigurationContainer configurationContainer, UsageEventsDAO usageEventsDao) {
        this.usageEventsDao = usageEventsDao;
        usageServerConfigured = configurationContainer.isUsageServerConfigured();
        if ( usageServerConfigured ) {
            // The events path is appended to the configured base URL with no separator handling.
            this.usageEventsUrl = configurationContainer.getUsageServerUrl() + USAGE_EVENTS_PATH;
            // System properties are read once here, so changing them later does not affect this
            // instance.
            this.usageServerUser =
                System.getProperty( USAGE_SERVER_USER ) != null ? System.getProperty( USAGE_SERVER_USER ) : DEFAULT_USER;
            this.usageServerPassword = System.getProperty( USAGE_SERVER_PASSPHRASE ) != null ?
                                       System.getProperty( USAGE_SERVER_PASSPHRASE ) :
                                       DEFAULT_PASSPHRASE;
        }
    }

    /**
     * The id identifies the stored row, so a successful resend removes exactly the entry that was
     * loaded.
     */
    public void publishOldEventAndDeleteOnSuccess( JSONObject event, long id ) {
        if ( usageServerConfigured ) {
            ThreadPools.getThreadPool().submit( () -> resendStoredEvent( event, id ) );
        }
    }

    /**
     * Publishes with an empty runningVirts array; a blank virtId is left out of the JSON.
     */
    public void publishEvent( EventType eventType, String virtId ) {
        if ( usageServerConfigured ) {
            ThreadPools.getThreadPool()
                       .submit( () -> postEvent( createEventObject( eventType, virtId, null ) ) );

        }
    }

    /**
     * The event object is built inside the task, not at this call, so its time stamp marks when
     * the task runs and any changes made to runningVirts before then are included.
     */
    public void publishEvent( EventType eventType, String virtId, List<String> runningVirts ) {
        if ( usageServerConfigured ) {
            ThreadPools.getThreadPool()
                       .submit( () -> postEvent( createEventObject( eventType, virtId, runningVirts ) ) );

        }
    }

    /**
     * A new HTTP client is built and closed for each event. Any exception, from a refused
     * connection to a failed request build, only logs the message and stores the event for a later
     * resend.
     */
    private void postEvent( JSONObject jsonObject ) {
        try ( CloseableHttpClient httpClient = HttpClientBuilder.create().build();
              CloseableHttpResponse response = httpClient.execute( createPostRequest( jsonObject ) ) ) {
            checkResponse( jsonObject, response );
        } catch ( Exception e ) {
            logger.error( "Published event: {}, Error message: {}", jsonObject, e.getMessage() );
            storeEventLocally( jsonObject );
        }
    }

    /**
     * Unlike postEvent, only 200 counts as success here. Any other status or an exception leaves
     * the row in place without storing the event again, so a later resend can try it once more.
     */
    private void resendStoredEvent( JSONObject jsonEvent, long id ) {
        try ( CloseableHttpClient httpClient = HttpClientBuilder.create().build();
              CloseableHttpResponse response = httpClient.execute( createPutRequest( jsonEvent ) ) ) {

            int responseStatus = response.getStatusLine().getStatusCode();
            if ( SC_OK == responseStatus ) {
                usageEventsDao.delete( id );
                logger.debug( "Published event: {}, response code: {}", jsonEvent, responseStatus );
            }

        } catch ( Exception e ) {
            logger.error( "Published event: {}, Error message: {}", jsonEvent, e.getMessage() );
        }
    }

    /**
     * Converts the event through Gson into UsageEventEntry and inserts its time stamp, server ID,
     * virt ID and type; the runningVirts list is not part of the insert. An event without an
     * eventType field makes getString throw JSONException, which is logged, and the event is
     * dropped.
     */
    private void storeEventLocally( JSONObject jsonObject ) {
        try {
            // heartbeat events are not stored for later resending
            if ( jsonObject.getString( EVENT_TYPE ).equalsIgnoreCase( EventType.SERVER_HB.eventType ) ) {
                return;
            }
            UsageEventEntry eventEntry = new Gson().fromJson( jsonObject.toString(), UsageEventEntry.class );
            usageEventsDao.insertUsageEvents( eventEntry.getTimeStamp(), eventEntry.getVirtServerId(),
                eventEntry.getVirtId(), eventEntry.getEventType() );
        } catch ( JSONException e ) {
            logger.error( "Unable to parse event.", e );
        }

    }

    /**
     * The credentials are the UTF-8 bytes of user, colon and password, Base64-encoded: user
     * "smart" with password "pw" sends "Basic " followed by the encoding of "smart:pw".
     */
    private HttpPost createPostRequest( JSONObject jsonObject ) throws UnsupportedEncodingException {
        HttpPost httpPost = new HttpPost( usageEventsUrl );
        byte[] credentials = Base64.getEncoder()
                                   .encode( (usageServerUser + COLON + usageServerPassword).getBytes( UTF_8_ENCODING ) );
        httpPost.addHeader( AUTHORIZATION, BASIC + new String( credentials ) );
        httpPost.addHeader( CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE );
        httpPost.setEntity( new StringEntity( jsonObject.toString() ) );
        return httpPost;
    }

    /**
     * Builds the same headers and body as createPostRequest, with PUT as the method for resending
     * stored events.
     */
    private HttpPut createPutRequest( JSONObject jsonObject ) throws UnsupportedEncodingException {
        HttpPut httpPut = new HttpPut( usageEventsUrl );
        byte[] credentials = Base64.getEncoder()
                                   .encode( (usageServerUser + COLON + usageServerPassword).getBytes( UTF_8_ENCODING ) );
        httpPut.addHeader( AUTHORIZATION, BASIC + new String( credentials ) );
        httpPut.addHeader( CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE );
        httpPut.setEntity( new StringEntity( jsonObject.toString() ) );
        return httpPut;
    }

    /**
     * If reading the error body throws, the storeEventLocally call here is skipped and the
     * IOException reaches postEvent, which stores the event instead, so the failed event is still
     * kept.
     */
    private void checkResponse( JSONObject jsonObject, HttpResponse response ) throws IOException {
        int responseStatus = response.getStatusLine().getStatusCode();
        if ( responseStatus == HttpURLConnection.HTTP_OK || responseStatus == HttpURLConnection.HTTP_CREATED ) {
            logger.debug( "Published event: {}, response code: {}", jsonObject, responseStatus );
        } else {
            HttpEntity responseEntity = response.getEntity();
            String res = responseEntity == null ? "" : EntityUtils.toString( responseEntity );
            logger.error( "Published event: {}, response code: {}, response body: {}", jsonObject, responseStatus,
                res );
            storeEventLocally( jsonObject );
        }
    }

    /**
     * The order of the puts matters on failure: if getServerId throws, the remaining fields are
     * skipped and the returned object may hold only virtId. storeEventLocally later drops such an
     * object because eventType is missing.
     */
    private JSONObject createEventObject( EventType eventType, String virtId, List<String> runningVirts ) {
        JSONObject jsonObject = new JSONObject();
        try {
            if ( StringUtils.isNotBlank( virtId ) ) {
                jsonObject.put( VIRT_ID, virtId );
            }
            jsonObject.put( VIRT_SERVER_ID, getServerId() );
            jsonObject.put( TIME_STAMP, Instant.now() );
            jsonObject.put( EVENT_TYPE, eventType.eventType );
            JSONArray array = new JSONArray();
            if ( runningVirts != null ) {
                runningVirts.forEach( array::put );
            }
            jsonObject.put( RUNNING_VIRTS_KEY, array );
        } catch ( JSONException | IOException e ) {
            logger.error( String
                    .format( "Unable to create Json event object, eventType: %s, virtId: %s, runningVirts: %s",
                        eventType, virtId, runningVirts ), e );
        }
        return jsonObject;
    }

    /**
     * The first call creates a random UUID and writes it to virt-server-id.dat in the data
     * directory; later calls read it back, so the ID stays the same across restarts. Making the
     * method static synchronized stops two pool tasks from both finding no file and writing
     * different IDs.
     */
    private static synchronized String getServerId() throws IOException {
        File serverIdFile = ReadyApiPaths.relativeToReadyApiDataDir( SERVER_ID_FILE_NAME ).toFile();
        String serverId;
        if ( !serverIdFile.exists() ) {
            serverId = UUID.randomUUID().toString();
            FileUtils.writeStringToFile( serverIdFile, serverId );
        } else {
            serverId = FileUtils.readFileToString( serverIdFile );
        }
        return serverId;
    }
}
