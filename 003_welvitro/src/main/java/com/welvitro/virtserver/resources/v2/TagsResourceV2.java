/*
 * Serves the tag REST endpoints: it lists tags, optionally with usage, and creates, renames and
 * deletes them through TagsDAO. Each endpoint first validates the request token, and any
 * exception, including a failed validation, is turned into a response by
 * SvpServerResponse.respond. After a successful change the resource posts asynchronous events on
 * the event bus. A TagUpdatedMessage names the affected deployments, and a TagsUpdatedMessage
 * carries the full current tag list, already wrapped for socket clients. Unique-constraint
 * failures from the database are recognised by their message text and become an idempotent create
 * or a conflict response.
 */
package com.welvitro.virtserver.resources.v2;

import com.eviware.soapui.support.StringUtils;
import com.google.inject.Inject;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.event.tags.TagUpdatedMessage;
import com.welvitro.servicev.event.tags.TagsUpdatedMessage;
import com.welvitro.virtserver.dao.TagsDAO;
import com.welvitro.virtserver.gen.resource.api.v2.TagsApi;
import com.welvitro.virtserver.gen.resource.model.v2.Tag;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.websocket.SocketOutput;
import com.welvitro.virtserver.security.SvpSecurity;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.BooleanUtils;
import org.skife.jdbi.v2.exceptions.UnableToExecuteStatementException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/v1.2/tags")
@ReadyApiEventHandler
public class TagsResourceV2 extends TagsApi {

    private static final Logger logger = LoggerFactory.getLogger(TagsResourceV2.class);
    private final TagsDAO tagsDao;
    private final SvpSecurity security;
    /**
     * Tag changes are published here with postAsync, so the HTTP response does not wait for
     * listeners.
     */
    private final ReadyApiEventBus eventBus;

    @Inject
    public TagsResourceV2(TagsDAO tagsDao, SvpSecurity security, ReadyApiEventBus eventBus) {
        this.tagsDao = tagsDao;
        this.security = security;
        this.eventBus = eventBus;
    }

    @Override
    public Response getServerTags(Boolean withUsage, SecurityContext securityContext, HttpServletRequest request) {
        try {
            security.validateToken(request);

            // toBoolean treats null as false, so an omitted withUsage parameter returns the plain
            // list from findAll.
            if (BooleanUtils.toBoolean(withUsage)) {
                return SvpServerResponse.jsonOK(JsonOutput.output(tagsDao.findAllTagsWithUsage()));
            }
            return SvpServerResponse.jsonOK(JsonOutput.output(tagsDao.findAll()));
        } catch (Exception e) {
            logger.debug("Exception while getting tags", e);
            return SvpServerResponse.respond(e);
        }
    }

    @Override
    public Response createTag(Tag tag, SecurityContext securityContext, HttpServletRequest request) {
        try {
            security.validateToken(request);
            String newTagName = tag.getName();
            // Null and empty names are rejected with 400 before anything touches the database.
            if (StringUtils.isNullOrEmpty(newTagName)) {
                return SvpServerResponse.respond(Response.Status.BAD_REQUEST.getStatusCode(), "Invalid tag name");
            } else {
                tagsDao.saveTagToDB(newTagName);
                broadcastTagsUpdate();
                return SvpServerResponse.jsonOK(JsonOutput.output(tag), Response.Status.CREATED.getStatusCode());
            }
        } catch (Exception e) {
            // A duplicate name surfaces as a unique-constraint failure from saveTagToDB. It is
            // answered with 200 and the submitted tag instead of 201, and nothing is broadcast, so
            // posting an existing tag behaves as an idempotent create.
            if (isUniqueViolation(e)) {
                return SvpServerResponse.jsonOK(JsonOutput.output(tag));
            }
            logger.warn("Exception while posting tag", e);
            return SvpServerResponse.respond(e);
        }
    }

    @Override
    public Response deleteTag(String tagName, SecurityContext securityContext, HttpServletRequest request) {
        try {
            security.validateToken(request);
            // The IDs are read before the delete runs and are posted only when deleteTagFromDB
            // reports at least one removed row.
            List<String> deploymentIds = tagsDao.findDeploymentIDsByTagName(tagName);
            // A row count below 1 means no tag had that name, which yields 404 and no events.
            if (tagsDao.deleteTagFromDB(tagName) < 1) {
                return SvpServerResponse.respond(Response.Status.NOT_FOUND.getStatusCode(), "Tag does not exist");
            } else {
                postTagUpdate(deploymentIds);
                broadcastTagsUpdate();
                return Response.ok().build();
            }
        } catch (Exception e) {
            logger.warn("Exception while deleting tag", e);
            return SvpServerResponse.respond(e);
        }
    }

    @Override
    public Response updateTag(String tagName, Tag tag, SecurityContext securityContext, HttpServletRequest request) {
        try {
            security.validateToken(request);
            if (StringUtils.isNullOrEmpty(tag.getName())) {
                return SvpServerResponse.respond(Response.Status.BAD_REQUEST.getStatusCode(), "Invalid tag name");
            } else if (tagsDao.updateTagInDB(tagName, tag.getName()) < 1) {
                return SvpServerResponse.respond(Response.Status.NOT_FOUND.getStatusCode(), "Tag does not exist");
            } else {
                // Deployments are looked up under the new name because the update has already run
                // at this point.
                notifyTagRenamed(tag.getName());
                broadcastTagsUpdate();
                return SvpServerResponse.jsonOK(JsonOutput.output(tag));
            }
        } catch (Exception e) {
            // Renaming onto a name that already exists trips the unique constraint and is answered
            // with 409.
            if (isUniqueViolation(e)) {
                return SvpServerResponse.respond(Response.Status.CONFLICT.getStatusCode());
            }
            logger.warn("Exception while putting tag", e);
            return SvpServerResponse.respond(e);
        }
    }

    /**
     * Looks up the deployments carrying the tag's new name and hands them to postTagUpdate.
     */
    private void notifyTagRenamed(String newTagName) {
        List<String> deploymentIds = tagsDao.findDeploymentIDsByTagName(newTagName);
        postTagUpdate(deploymentIds);
    }

    private void postTagUpdate(List<String> deploymentIds) {
        // A null or empty list posts nothing, so a tag attached to no deployment produces no
        // TagUpdatedMessage.
        if (deploymentIds != null && deploymentIds.size() > 0) {
            eventBus.postAsync(new TagUpdatedMessage(deploymentIds));

        }
    }

    /**
     * Re-reads every tag rather than sending only the changed one, so clients always receive the
     * full list, wrapped by addResourcePadding as {"type":"tags","payload":<list>}.
     */
    private void broadcastTagsUpdate() {
        try {
            String currentTags = SocketOutput.streamingToString(JsonOutput.output(tagsDao.findAll()));
            eventBus.postAsync(new TagsUpdatedMessage(
                    SocketOutput.addResourcePadding(SocketOutput.SocketInfo.TAGS, currentTags)));
        } catch (IOException e) {
            // The IOException is logged and swallowed, so a failed broadcast never turns a
            // successful create, delete or rename into an error response.
            logger.warn("Could not post updated tags to the socket due to: " + e.getMessage());
        }
    }

    private boolean isUniqueViolation(Exception e) {
        // Matches when the cause's message contains "unique" in any letter case, so detection
        // depends on how the database driver words constraint errors.
        return e instanceof UnableToExecuteStatementException && e.getCause().getMessage() != null
                && e.getCause().getMessage().toLowerCase().contains("unique");
    }
}
