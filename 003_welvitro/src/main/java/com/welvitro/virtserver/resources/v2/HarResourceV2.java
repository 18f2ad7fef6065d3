/*
 * Serves the HAR log files in the virt log directory over REST: it lists them with their sizes,
 * deletes one named file, and deletes a given list of files or all of them. Each endpoint
 * validates the access token first. A token failure posts a FAILURE HarLogsRemovedMessage carrying
 * the basic-auth username and answers through SvpServerResponse.respond(e). Both delete endpoints
 * only build a DirectoryStream filter and hand it to deleteMatchingFiles. That method rotates the
 * engine's log for each matching file, deletes it, audits the outcome on the event bus and picks
 * 404, 500, 200 or 202.
 */
package com.welvitro.virtserver.resources.v2;

import com.google.inject.Inject;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.http.impl.HttpVirtEngine;
import com.welvitro.servicev.event.HarLogsRemovedMessage;
import com.welvitro.virtserver.gen.resource.api.v2.HarApi;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.model.HarLogFile;
import com.welvitro.virtserver.security.InvalidAccessTokenException;
import com.welvitro.virtserver.security.SvpSecurity;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/v1.2/har")
public class HarResourceV2 extends HarApi
{
	private static final Logger log = LoggerFactory.getLogger(HarResourceV2.class);
	private final ReadyApiEventBus eventBus;
	private final SvpSecurity security;
	/**
	 * Used only by deletion, to rotate a HAR log by file name before its file is removed.
	 */
	private final HttpVirtEngine virtEngine;

	@Inject
	public HarResourceV2( ReadyApiEventBus eventBus, SvpSecurity security, HttpVirtEngine virtEngine )
	{
		this.eventBus = eventBus;
		this.security = security;
		this.virtEngine = virtEngine;
	}

	@Override
	public Response getFilesInformation( SecurityContext securityContext, HttpServletRequest request )
	{
		try
		{
			this.security.validateToken( request );
			// The stream is unfiltered, so every entry in the directory is listed;
			// try-with-resources closes it on both the success and the failure path.
			try( DirectoryStream<java.nio.file.Path> stream = Files.newDirectoryStream( ReadyApiPaths.readyApiVirtLogDir() ) )
			{
				final List<HarLogFile> harLogFiles = new ArrayList<>();

				stream.forEach( ( path ) ->
				{
					try
					{
						// An IOException on one file only logs a warning and leaves that file out,
						// so one unreadable file does not fail the whole listing.
						harLogFiles.add( new HarLogFile( path.getFileName().toString(), Files.size( path ) ) );
					}
					catch( IOException e )
					{
						log.warn( String.format( "Could not read information about file: %s", path.getFileName().toString() ) );
					}
				} );

				// An empty directory yields an empty JSON list with 200, not a 404.
				return SvpServerResponse.jsonOK( JsonOutput.output( harLogFiles ) );
			}
			catch( IOException e )
			{
				// Reached when the directory itself cannot be opened; the audit entry uses the
				// same message type as removals, with FAILURE.
				this.eventBus.postAsync( new HarLogsRemovedMessage( DeploymentResourceV2.getBasicAuthUsername( request ), Instant.now(),
						request.getRemoteHost(), "Could not read the HAR logs directory", AuditLog.ActivityResult.FAILURE ) );
				return SvpServerResponse.respond( 500 );
			}
		}
		catch( InvalidAccessTokenException e )
		{
			this.eventBus.postAsync( new HarLogsRemovedMessage( DeploymentResourceV2.getBasicAuthUsername( request ), Instant.now(),
					request.getRemoteHost(), e.getMessage(), AuditLog.ActivityResult.FAILURE ) );
			return SvpServerResponse.respond( e );
		}
	}

	@Override
	public Response removeFile( String name, SecurityContext securityContext, HttpServletRequest request )
	{
		try
		{
			// validateToken returns the username that the later audit messages record.
			String username = this.security.validateToken( request );
			// The match is exact and case-sensitive; a null name equals no file name, so it ends
			// in the 404 branch.
			return deleteMatchingFiles( ( path ) -> path.getFileName().toString().equals( name ), username, request.getRemoteHost() );
		}
		catch( InvalidAccessTokenException e )
		{
			this.eventBus.postAsync( new HarLogsRemovedMessage( DeploymentResourceV2.getBasicAuthUsername( request ), Instant.now(),
					request.getRemoteHost(), e.getMessage(), AuditLog.ActivityResult.FAILURE ) );
			return SvpServerResponse.respond( e );
		}
	}

	@Override
	public Response removeFiles( List<String> names, SecurityContext securityContext, HttpServletRequest request )
	{
		try
		{
			String username = this.security.validateToken( request );
			DirectoryStream.Filter<java.nio.file.Path> filter;

			// A null list means every file in the directory matches; an empty list matches nothing
			// and ends in 404.
			if( names == null )
			{
				filter = ( path ) -> true;
			}
			else
			{
				filter = ( path ) -> names.contains( path.getFileName().toString() );
			}

			return deleteMatchingFiles( filter, username, request.getRemoteHost() );
		}
		catch( InvalidAccessTokenException e )
		{
			this.eventBus.postAsync( new HarLogsRemovedMessage( DeploymentResourceV2.getBasicAuthUsername( request ), Instant.now(),
					request.getRemoteHost(), e.getMessage(), AuditLog.ActivityResult.FAILURE ) );
			return SvpServerResponse.respond( e );
		}
	}

	private Response deleteMatchingFiles( DirectoryStream.Filter<java.nio.file.Path> filter, String username, String remoteHost )
	{
		try( DirectoryStream<java.nio.file.Path> stream = Files.newDirectoryStream( ReadyApiPaths.readyApiVirtLogDir(), filter ) )
		{
			final List<String> deletedFiles = new ArrayList<>();
			final List<String> errorDeletedFiles = new ArrayList<>();

			Iterator<java.nio.file.Path> pathIterator = stream.iterator();

			// Checking for a first element before iterating is what separates "nothing matched"
			// (404) from "matched but none deleted" (500).
			if( pathIterator.hasNext() )
			{
				pathIterator.forEachRemaining( path ->
				{
					try
					{
						String fileName = path.getFileName().toString();
						// Rotation happens before the delete; if either step throws an
						// IOException, the name goes to errorDeletedFiles and the loop moves on to
						// the next file.
						this.virtEngine.rotateHarLogFileByHarLogFileName( fileName );
						Files.delete( path );
						deletedFiles.add( fileName );
					}
					catch( IOException e )
					{
						errorDeletedFiles.add( path.getFileName().toString() );
					}
				} );
			}
			else
			{
				this.eventBus.postAsync( new HarLogsRemovedMessage( username, Instant.now(),
						remoteHost, "The har log file does not exist", AuditLog.ActivityResult.FAILURE ) );
				return SvpServerResponse.respond( 404 );
			}

			// At least one deletion counts as success even when other files failed.
			if( !deletedFiles.isEmpty() )
			{
				return buildDeleteResponse( deletedFiles, errorDeletedFiles, username, remoteHost );
			}

			this.eventBus.postAsync( new HarLogsRemovedMessage( username, Instant.now(),
					remoteHost, "Could not delete any files", AuditLog.ActivityResult.FAILURE ) );

			return SvpServerResponse.respond( 500 );
		}
		catch( IOException e )
		{
			this.eventBus.postAsync( new HarLogsRemovedMessage( username, Instant.now(),
					remoteHost, "The har log file directory could not be opened", AuditLog.ActivityResult.FAILURE ) );
			return SvpServerResponse.respond( 500 );
		}
	}

	/**
	 * Builds the audit text and the response from the two name lists. For example, with deleted
	 * [a.har] and failed [b.har], the text is "Deleted files: a.har  and failed to delete files:
	 * b.har ", still audited as SUCCESS, and the answer is 202 carrying only [a.har]. With no
	 * failures, the answer is 200.
	 */
	private Response buildDeleteResponse( List<String> deletedFiles, List<String> errorDeletedFiles, String username, String remoteHost )
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "Deleted files: " );
		deletedFiles.forEach( s -> sb.append( s ).append( " " ) );

		if( errorDeletedFiles.isEmpty() )
		{
			this.eventBus.postAsync( new HarLogsRemovedMessage( username, Instant.now(),
					remoteHost, sb.toString(), AuditLog.ActivityResult.SUCCESS ) );
			return SvpServerResponse
					.jsonOK( JsonOutput.output( deletedFiles ) );
		}

		sb.append( " and failed to delete files: " );
		errorDeletedFiles.forEach( s -> sb.append( s ).append( " " ) );

		this.eventBus.postAsync(
				new HarLogsRemovedMessage( username, Instant.now(), remoteHost, sb.toString(), AuditLog.ActivityResult.SUCCESS ) );
		return SvpServerResponse.jsonOK( JsonOutput.output( deletedFiles ), 202 );
	}
}
