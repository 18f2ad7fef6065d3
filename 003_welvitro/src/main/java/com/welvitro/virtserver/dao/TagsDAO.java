/*
 * Stores tags in the tags table and links them to deployments through the deploymentstotags table.
 * Lookup, rename, delete and the reverse search match tag names without regard to case. Linking
 * and unlinking take numeric ids, so a name is resolved first through findTagIdByName.
 */
package com.welvitro.virtserver.dao;

import com.welvitro.servicev.core.model.DeploymentTag;
import com.welvitro.servicev.core.model.DeploymentTagUsage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.GetGeneratedKeys;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * TagsDAO is used to query and update the VirtServers administration database related to tags.
 *
 */
public interface TagsDAO
{
	/**
	 * The name is stored as given, without case folding; the generated id is returned.
	 */
	@SqlUpdate("insert into tags (name) values (:name)")
    @GetGeneratedKeys
	public long saveTagToDB(@Bind("name") String name);

	/**
	 * The match ignores case, so names that differ only in case resolve to the same tag. Null when
	 * no tag has the name.
	 */
	@SqlQuery("select id from tags where lower(name) = lower(:name)")
	public Long findTagIdByName(@Bind("name") String name);

	/**
	 * Selects every column, but DeploymentTagMapper reads only name.
	 */
	@RegisterMapper(DeploymentTagMapper.class)
	@SqlQuery("select * from tags")
	public List<DeploymentTag> findAll();

	/**
	 * The left join keeps tags with no deployments. count(deploymentid) ignores nulls, so such a
	 * tag reports 0. Grouping is by id, so names that differ only in case give separate rows.
	 */
	@RegisterMapper(DeploymentTagUsageMapper.class)
	@SqlQuery("select tags.name as name, count(deploymenttags.deploymentid) as count from tags as tags left join deploymentstotags as deploymenttags on tags.id = deploymenttags.tagid group by tags.id")
	public List<DeploymentTagUsage> findAllTagsWithUsage();

	/**
	 * Deletes every tag whose name matches without regard to case and returns that count. This
	 * statement does not touch the link rows.
	 */
	@SqlUpdate("delete from tags where lower(name) = lower(:name)")
	public long deleteTagFromDB(@Bind("name") String name);

	/**
	 * Matches oldName without regard to case and stores newName exactly as given. Returns the
	 * number of renamed rows.
	 */
	@SqlUpdate("update tags set name = :newName where lower(name) = lower(:oldName)")
	public long updateTagInDB(@Bind("oldName") String oldName, @Bind("newName") String newName);

	/**
	 * Only name is aliased, which is the single column DeploymentTagMapper reads.
	 */
	@RegisterMapper(DeploymentTagMapper.class)
	@SqlQuery("select tags.name as name from tags as tags join deploymentstotags as deploymenttags on tags.id = deploymenttags.tagid where deploymenttags.deploymentid = :deploymentid")
	public List<DeploymentTag> findTagsByDeploymentID(@Bind("deploymentid") long deploymentid);

	/**
	 * Deployment ids come back as String.
	 */
	@SqlQuery("select deploymenttags.deploymentid from tags as tags join deploymentstotags as deploymenttags on tags.id = deploymenttags.tagid where lower(tags.name) = lower(:name)")
	public List<String> findDeploymentIDsByTagName(@Bind("name") String name);

	@SqlUpdate("insert into deploymentstotags (deploymentid, tagid) values (:deploymentid,:tagid)")
	public void linkTagIdToDeploymentId(@Bind("deploymentid") long deploymentid, @Bind("tagid") long tagid);

	/**
	 * Returns the number of links removed, 0 when the pair was not linked.
	 */
	@SqlUpdate("delete from deploymentstotags where deploymentid = :deploymentid and tagid = :tagid")
	public long unlinkTagIdFromDeploymentId(@Bind("deploymentid") long deploymentid, @Bind("tagid") long tagid);

	class DeploymentTagMapper implements ResultSetMapper<DeploymentTag> {
		@Override
		public DeploymentTag map(int index, ResultSet r, StatementContext ctx) throws SQLException
		{
			return new DeploymentTag(r.getString("name"));
		}
	}

	class DeploymentTagUsageMapper implements ResultSetMapper<DeploymentTagUsage> {
		@Override
		public DeploymentTagUsage map(int index, ResultSet r, StatementContext ctx) throws SQLException
		{
			return new DeploymentTagUsage(new DeploymentTag(r.getString("name")),r.getInt("count"));
		}
	}
}
