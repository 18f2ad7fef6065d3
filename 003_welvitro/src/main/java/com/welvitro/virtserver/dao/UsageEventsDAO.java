/*
 * Stores usage events in the usageEvents table with every value, the timestamp included, as a
 * string. Rows are added with insertUsageEvents, read back lowest id first through
 * UsageEventsMapper, removed one at a time by id, and counted with countEvents.
 */
package com.welvitro.virtserver.dao;

import com.welvitro.virtserver.db.model.UsageEventEntry;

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

public interface UsageEventsDAO
{
    /**
     * The timestamp is bound as a String, so its format is whatever the caller passes.
     */
    @SqlUpdate("insert into usageEvents (timestamp, virtServerId, virtId, eventType) values (:timestamp, :virtServerId, :virtId, :eventType)")
    @GetGeneratedKeys
    long insertUsageEvents(@Bind("timestamp") String timestamp,
                           @Bind("virtServerId") String virtServerId,
                           @Bind("virtId") String virtId,
                           @Bind("eventType") String eventType);

    @SqlQuery("select count(id) from usageEvents")
    int countEvents();

    @RegisterMapper(UsageEventsMapper.class)
    @SqlQuery("select id, timestamp, virtServerId, virtId, eventType from usageEvents ORDER BY id ")
    List<UsageEventEntry> findAll();

    @SqlUpdate("delete from usageEvents where id = :id")
    void delete(@Bind("id") long id);

    class UsageEventsMapper implements ResultSetMapper<UsageEventEntry> {

        @Override
        public UsageEventEntry map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException
        {
            // The constructor takes virtId before virtServerId, which differs from the select
            // order. The label "timeStamp" still finds the timestamp column because JDBC
            // column-label lookup ignores case.
            return new UsageEventEntry( resultSet.getLong("id"),
                                        resultSet.getString("virtId"),
                                        resultSet.getString("virtServerId"),
                                        resultSet.getString("timeStamp"),
                                        resultSet.getString("eventType"));
        }
    }
}
