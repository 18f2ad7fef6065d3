/*
 * Keeps per-deployment request counters in the statistics table. insertStatistics creates a row
 * and returns its id, and updateRequestCounter then raises that row's count by one. Reads return
 * newest first through StatisticsMapper, and cleanOldEntries purges rows older than a cut-off.
 */
package com.welvitro.virtserver.dao;

import com.welvitro.virtserver.db.model.VirtStatisticsEntry;

import io.dropwizard.jdbi.args.InstantMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.GetGeneratedKeys;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * StatisticsDAO is used to query and update the VirtServers administration database.
 *
 */
public interface StatisticsDAO
{
    /**
     * The returned generated id is the key that updateRequestCounter expects.
     */
    @SqlUpdate("insert into statistics (timestamp, requests, deploymentid) values (:timestamp, :requests, :deploymentid)")
    @GetGeneratedKeys
    long insertStatistics(@Bind("timestamp") Instant timestamp,
                          @Bind("requests") long requests,
                          @Bind("deploymentid") long deploymentid);

    @RegisterMapper(StatisticsMapper.class)
    @SqlQuery("select timestamp, requests, deploymentid from statistics where deploymentid = :deploymentid order by timestamp desc")
    List<VirtStatisticsEntry> getStatistics(@Bind("deploymentid") long deploymentid);

    /**
     * The range is open at fromDate and closed at toDate. For 10:00 to 11:00, a row at 11:00 is
     * included and one at 10:00 is not.
     */
    @RegisterMapper(StatisticsMapper.class)
    @SqlQuery("select timestamp, requests, deploymentid from statistics where deploymentid = :deploymentid and timestamp > :fromdate and timestamp <= :todate order by timestamp desc ")
    List<VirtStatisticsEntry> getStatisticsBetweenDates(@Bind("deploymentid") long deploymentid, @Bind("fromdate") Instant fromDate, @Bind("todate") Instant toDate);

    /**
     * The increment runs inside SQL, so no prior read is needed. The result is the number of rows
     * changed, 0 for an unknown id.
     */
    @RegisterMapper(StatisticsMapper.class)
    @SqlUpdate("update statistics set requests = requests +1 where id = :id")
    long updateRequestCounter(@Bind("id") long id);

    /**
     * No StringTemplate locator is on this interface, so < needs no escape here, unlike in
     * AuditDAO.
     */
    @RegisterMapper(StatisticsMapper.class)
    @SqlUpdate("delete from statistics where timestamp < :todate")
    long cleanOldEntries(@Bind("todate") Instant todate);

    class StatisticsMapper implements ResultSetMapper<VirtStatisticsEntry>
    {
        @Override
        public VirtStatisticsEntry map(int idx, ResultSet r, StatementContext ctx) throws SQLException
        {
            // Position 1 is the timestamp in both select lists.
            Instant timestamp =  new InstantMapper().mapColumn(r, 1, ctx);
            return new VirtStatisticsEntry(
                    timestamp,
                    r.getLong("requests"),
                    r.getLong("deploymentid"));
        }
    }
}
