/*
 * Wraps the virt server's REST API under the server URL plus "/api/" and the API version. Each
 * public call builds a URI, most of them from the deployments path, and sends it through the
 * JerseyHttpClient. checkResponse then compares the status with the one expected, and Jackson maps
 * the JSON body to a model type. Credentials come from SoapUI settings, stored under keys made of
 * a fixed prefix and the server URL. An inner settings listener pushes new values to the HTTP
 * client whenever those keys change or the settings reload. It stays registered with the global
 * settings until release is called.
 */
package com.welvitro.servicev.server.proxy;

import com.eviware.soapui.SoapUI;
import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.settings.SettingsListener;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.servicev.core.ApiVersionLoader;
import com.welvitro.servicev.core.model.ActivityLog;
import com.welvitro.servicev.core.model.DeploymentSummary;
import com.welvitro.servicev.core.model.VirtServerError;
import com.welvitro.servicev.core.model.VirtUpdateSummary;
import com.welvitro.servicev.core.model.http.impl.SerializableMockResultMessageExchange;
import com.welvitro.servicev.core.model.impl.DeploymentMetadata;
import com.welvitro.servicev.server.proxy.exception.SvpServerProxyException;
import com.welvitro.servicev.server.proxy.exception.SvpServerUnauthorizedProxyException;
import com.welvitro.servicev.server.proxy.response.DeleteVirtResponse;
import com.welvitro.servicev.server.proxy.response.DeploymentListResponse;
import com.sun.jersey.api.client.ClientResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Encapsulates the Service V Server API
 *
 */
public class SvpServerClient {

    /**
     * Content type used for uploading zipped projects and project snapshots in deployVirt and
     * updateVirt.
     */
    private static final String CONTENT_TYPE = "application/ready-api-project-zip";
    /**
     * A settings key is this prefix followed by the exact URL string passed to the constructor.
     * The same server written another way, for example with a trailing slash, gets separate
     * credentials.
     */
    public static final String VIRT_SERVER_USERNAME_SETTINGS_PREFIX = "VirtServerUsername@";
    public static final String VIRT_SERVER_PASSWORD_SETTINGS_PREFIX = "VirtServerPassword@";
    private static final String API_BASE_PATH = "/api/" + ApiVersionLoader.VERSION;
    private static final String DEPLOYMENT_SUB_PATH = "/deployments";
    private static final String ACTIVITY_SUB_PATH = "/info/activity-log";
    private static final String VIRT_SUB_PATH = "/virt";

    private final String baseUrl;
    private final String usernameSettingsKey;
    private final String passwordSettingsKey;
    private final String deploymentUrl;
    private final JerseyHttpClient httpClient;
    private final ObjectMapper jsonMapper;
    private final VirtServerAuthenticationChangeListener authenticationChangeListener;

    public SvpServerClient( String virtServerUrl, JerseyHttpClient httpClient )
    {
        this.httpClient = httpClient;
        jsonMapper = new ObjectMapper();
        // The API path is appended with no separator, so a server URL ending in "/" produces
        // "//api" in every request URI.
        baseUrl = virtServerUrl + API_BASE_PATH;
        usernameSettingsKey = VIRT_SERVER_USERNAME_SETTINGS_PREFIX + virtServerUrl;
        passwordSettingsKey = VIRT_SERVER_PASSWORD_SETTINGS_PREFIX + virtServerUrl;
        deploymentUrl = baseUrl + DEPLOYMENT_SUB_PATH;
        String username = SoapUI.getSettings().getString( usernameSettingsKey, null );
        String password = SoapUI.getSettings().getString( passwordSettingsKey, null );
        authenticationChangeListener = new VirtServerAuthenticationChangeListener(username, password);
        // The listener is added to the global settings and stays there until release() removes it.
        SoapUI.getSettings().addSettingsListener( authenticationChangeListener );
        // The header is set right away so the first request carries the stored credentials. These
        // are null when none have been saved.
        setAuthorizationHeaderValue( username, password );
    }

    private void setAuthorizationHeaderValue( String username, String password )
    {
        httpClient.setAuthorizationHeaderValue( username, password );
    }

    /**
     * Creates a new {@link com.welvitro.servicev.core.model.Virt}.
     *
     * @param projectZip      Zipped project file with metadata
     * @param virtId ID of the virt that is to be deployed.
     * @throws SvpServerProxyException
     * @throws URISyntaxException
     * @throws IOException
     * @return the deployment summary
     */
    public DeploymentSummary deployVirt( byte[] projectZip, String virtId )
            throws URISyntaxException, IOException, SvpServerProxyException {
        // virtId is appended without encoding. Characters that are not legal in a URI make the URI
        // constructor throw URISyntaxException.
        String urlString = deploymentUrl + "?virtID=" + virtId;
        URI uri = new URI( urlString );

        ClientResponse response = httpClient.post(  uri, projectZip, CONTENT_TYPE );
        // A deploy must answer 201 Created. Any other status, including 200, ends in an exception
        // from checkResponse.
        checkResponse( response, urlString, HttpServletResponse.SC_CREATED );
        return jsonMapper.readValue( response.getEntityInputStream(), DeploymentSummary.class );
    }

    /**
     * Updates an existing {@link com.welvitro.servicev.core.model.Virt}
     *
     * @param projectSnapshot a new project snapshot
     * @param deploymentId  ID of the deployment to update
     * @throws URISyntaxException
     * @throws SvpServerProxyException
     */
    public VirtUpdateSummary updateVirt(byte[] projectSnapshot, String deploymentId) throws URISyntaxException, SvpServerProxyException, IOException
    {
        String urlString = deploymentPath( deploymentId );
        URI uri = new URI( urlString );
        ClientResponse response = httpClient.put( uri, projectSnapshot, CONTENT_TYPE );
        checkResponse( response, urlString, HttpServletResponse.SC_OK );
        return jsonMapper.readValue( response.getEntityInputStream(), VirtUpdateSummary.class );
    }

    public DeploymentSummary updateMetadata( String deploymentId, DeploymentMetadata metadata )
            throws URISyntaxException, SvpServerProxyException, IOException {
        String urlString = deploymentPath( deploymentId ) + "/metadata" ;
        URI uri = new URI( urlString );
        // The metadata is sent as a JSON body, unlike the zip uploads.
        ClientResponse response = httpClient.put( uri, jsonMapper.writeValueAsBytes( metadata ), "application/json" );
        checkResponse( response, urlString, HttpServletResponse.SC_OK );
        return jsonMapper.readValue( response.getEntityInputStream(), DeploymentSummary.class );
    }

    public MessageExchange getMessageExchange(String deploymentId, long messageId) throws URISyntaxException, SvpServerProxyException, IOException {
        String urlString = deploymentPath( deploymentId) + "/results/log/" + messageId  ;
        URI uri = new URI( urlString );
        ClientResponse response = httpClient.get( uri );
        checkResponse( response, urlString, HttpServletResponse.SC_OK );
        // The body is read into the concrete serializable class, because Jackson cannot build the
        // MessageExchange interface itself.
        return jsonMapper.readValue( response.getEntityInputStream(), SerializableMockResultMessageExchange.class );
    }

    /**
     * Starts an existing Virt
     *
     * @param deploymentId ID of the deployment to start
     * @throws URISyntaxException
     * @throws SvpServerProxyException
     */
    public DeploymentSummary startVirt( String deploymentId ) throws URISyntaxException, IOException, SvpServerProxyException {
        String urlString = deploymentPath( deploymentId) + "/start" ;
        URI uri = new URI( urlString );
        ClientResponse response = httpClient.post( uri );
        checkResponse( response, urlString, HttpServletResponse.SC_OK );
        return jsonMapper.readValue( response.getEntityInputStream(), DeploymentSummary.class );
    }
    /**
     * Stops an existing Virt
     * @param deploymentId ID of the deployment to stop
     * @throws URISyntaxException
     * @throws SvpServerProxyException
     */
    public DeploymentSummary stopVirt( String deploymentId ) throws URISyntaxException, IOException, SvpServerProxyException {
        String urlString = deploymentPath( deploymentId) + "/stop" ;
        URI uri = new URI( urlString );
        ClientResponse response = httpClient.post( uri );
        checkResponse( response, urlString, HttpServletResponse.SC_OK );
        return jsonMapper.readValue( response.getEntityInputStream(), DeploymentSummary.class );
    }

    public List<SerializableMockResultMessageExchange> getTransactionLog(String deploymentId ) throws URISyntaxException, IOException, SvpServerProxyException {
        String urlString = deploymentPath( deploymentId) + "/transaction-log" ;
        URI uri = new URI( urlString );
        ClientResponse response = httpClient.get( uri );
        checkResponse( response, urlString, HttpServletResponse.SC_OK );
        // The anonymous TypeReference subclass keeps the element type, so Jackson builds a list of
        // exchange objects rather than a list of maps.
        return jsonMapper.readValue( response.getEntityInputStream(),
                new TypeReference<List<SerializableMockResultMessageExchange>>(){} );
    }
    /**
     * Gets a collection of all deployments.
     * @throws URISyntaxException
     * @throws SvpServerProxyException
     * @return A response holding the deployment summary list
     */
    public DeploymentListResponse getDeployments()
            throws URISyntaxException, IOException, SvpServerProxyException {
        URI uri = new URI( deploymentUrl );
        ClientResponse response = httpClient.get( uri );
        checkResponse( response, deploymentUrl, HttpServletResponse.SC_OK );
        // The body is read as a tree because the summary list is wrapped in an object alongside
        // the limit and expiry fields.
        JsonNode root = jsonMapper.readTree( response.getEntityInputStream() );
        JsonNode deploymentList = root.get( "Deployment Summary List" );
        // The list field and the allowed-count field must both be present. If either is missing,
        // root.get returns null and the following call throws NullPointerException. The expiry
        // field is optional and defaults to "N/A".
        int allowedNumberOfRunningVirts = root.get( "Number of Concurrent Running Virts Allowed" ).asInt();
        JsonNode expiryInformationNode = root.get( "Expiry Information" );
        String expiryInformation = expiryInformationNode != null ? expiryInformationNode.asText() : "N/A";
        TypeReference<List<DeploymentSummary>> typeRef = new TypeReference<List<DeploymentSummary>>() {};
        // traverse() exposes the list node as a parser, so the already-parsed subtree is mapped
        // without reading the stream again.
        List<DeploymentSummary> summaryList = jsonMapper.readValue( deploymentList.traverse(), typeRef );
        return new DeploymentListResponse( allowedNumberOfRunningVirts, summaryList, expiryInformation );
    }

    public List<ActivityLog> getActivityLogs()
            throws URISyntaxException, IOException, SvpServerProxyException {
        String urlString = baseUrl + ACTIVITY_SUB_PATH ;
        URI uri = new URI( urlString );
        ClientResponse response = httpClient.get( uri );
        checkResponse( response, urlString, HttpServletResponse.SC_OK );
        return jsonMapper.readValue( response.getEntityInputStream(), new TypeReference<List<ActivityLog>>() {} );
    }

    /**
     * Destroy an existing deployment
     * @param deploymentId ID of the deployment to delete
     * @return a successful response if the deployment has been removed, a failure otherwise
     */
    public DeleteVirtResponse deleteVirt( String deploymentId )
            throws  SvpServerProxyException, IOException, URISyntaxException {
        String urlString = deploymentPath( deploymentId );
        URI uri = new URI( urlString );
        ClientResponse response = httpClient.delete( uri );
        checkResponse( response, urlString, HttpServletResponse.SC_OK );
        // The body is not needed after a delete, so the response is closed to release it.
        response.close();
        if( response.getStatus() == HttpServletResponse.SC_OK ) {
            return DeleteVirtResponse.successfulResponse();
        } else {
            return DeleteVirtResponse.failure( "Status code " + response.getStatus() );
        }
    }

    private String deploymentPath(String deploymentId)
    {
        return deploymentUrl + "/" + deploymentId;
    }

    public InputStream getProjectContent( String deploymentId ) throws URISyntaxException, IOException, SvpServerProxyException {
        String urlString = deploymentPath( deploymentId) + VIRT_SUB_PATH ;
        URI uri = new URI( urlString );
        ClientResponse response = httpClient.get( uri );
        checkResponse( response, urlString, HttpServletResponse.SC_OK );
        // The stream is returned open. The caller owns it and must close it.
        return response.getEntityInputStream();
    }

    private void checkResponse( ClientResponse response, String url, int expectedStatusCode) throws SvpServerProxyException, IOException {
        // A 500 is checked first, and the server's body text becomes the message with no status
        // code attached.
        if( response.getStatus() == HttpServletResponse.SC_INTERNAL_SERVER_ERROR )
        {
            throw new SvpServerProxyException( IOUtils.toString( response.getEntityInputStream() ) );
        }

        // 401 and 403 both raise the unauthorized subtype, so callers can catch credential
        // failures apart from other errors.
        if( response.getStatus() == HttpServletResponse.SC_UNAUTHORIZED || response.getStatus() == HttpServletResponse.SC_FORBIDDEN )
        {
            throw new SvpServerUnauthorizedProxyException( IOUtils.toString( response.getEntityInputStream() ) );
        }

        // For example, if deployVirt gets 200 instead of 201, the generic message is built here.
        // If the body parses as a VirtServerError, the server's message replaces it. The actual
        // status goes into the exception either way.
        if( response.getStatus() != expectedStatusCode )
        {
            String message = "Unexpected status code for '" + url + "'. Expected: " + expectedStatusCode;

            try {
                VirtServerError error = jsonMapper.readValue(response.getEntityInputStream(), VirtServerError.class);
                message = error.getMessage();
            } catch (Exception e)
            {
                // the server error could not be parsed, so the generic message is used
            }
            throw new SvpServerProxyException( message, response.getStatus() );
        }
    }

    public void release() {
        if (authenticationChangeListener != null)
        {
            // Once the listener is removed, later settings changes no longer reach the HTTP
            // client, which keeps the last header set.
            SoapUI.getSettings().removeSettingsListener( authenticationChangeListener );
        }
    }

    /**
     * A non-static inner class, so it can read the outer client's settings keys and update its
     * HTTP client. It keeps its own copy of both values so that a change to one key resends the
     * header together with the unchanged other value.
     */
    private class VirtServerAuthenticationChangeListener implements SettingsListener  {

        private String username;
        private String password;

        public VirtServerAuthenticationChangeListener( String username, String password ) {
            this.username = username;
            this.password = password;
        }

        @Override
        public void settingChanged( String key, String newValue, String oldValue )
        {
            // For example, a new username is sent with the cached password. Keys that belong to
            // other servers match neither branch and are ignored.
            if( key.equals( usernameSettingsKey ) ) {
                username = newValue;
                setAuthorizationHeaderValue( username, password );
            } else if( key.equals( passwordSettingsKey ) ) {
                password = newValue;
                setAuthorizationHeaderValue( username, password );
            }
        }

        @Override
        public void settingsReloaded() {
            // After a reload, both values are read again from settings, because the listener
            // cannot tell which of them changed.
            username = SoapUI.getSettings().getString( usernameSettingsKey, null );
            password = SoapUI.getSettings().getString( passwordSettingsKey, null );
            setAuthorizationHeaderValue( username, password );
        }
    }

}
