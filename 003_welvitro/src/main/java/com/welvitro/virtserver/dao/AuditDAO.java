/*
 * Maps SQL to Java methods for the audit table through JDBI v2 SQL objects: one insert, four
 * filtered reads, a purge by age and a fixed legacy read. The StringTemplate 3 locator fills the
 * <where> placeholder from the WhereClause passed with @BindWhereClause. The two nested mappers
 * turn rows into AuditLog or ActivityLog. Each converts the timestamp column with Dropwizard's
 * InstantMapper and turns stored type and result strings into enum constants by upper-casing them.
 */
package com.welvitro.virtserver.dao;

import com.welvitro.servicev.core.model.ActivityLog;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.virtserver.dao.whereclause.BindWhereClause;
import com.welvitro.virtserver.dao.whereclause.WhereClause;

import io.dropwizard.jdbi.args.InstantMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.stringtemplate.UseStringTemplate3StatementLocator;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * AuditDAO is used to query and update the VirtServers administration database.
 *
 */
@UseStringTemplate3StatementLocator
public interface AuditDAO {
    @SqlUpdate("insert into audit (userid, timestamp, activitytype, activityresult, clientip, virtname, deploymentid, extrainformation) values (:userid, :timestamp, :activitytype, :activityresult, :clientip, :virtname, :deploymentid, :extrainformation)")
    long insertAudit(@Bind("userid") String userid,
                     @Bind("timestamp") Instant timestamp,
                     @Bind("activitytype") String action,
                     @Bind("activityresult") String result,
                     @Bind("clientip") String clientip,
                     @Bind("virtname") String virtname,
                     @Bind("deploymentid") long deploymentID,
                     @Bind("extrainformation") String extraInformation);

    /**
     * Filters with the where clause, then returns at most count rows, newest first.
     */
    @RegisterMapper(AuditLogMapperV2.class)
    @SqlQuery("select id, userid, activitytype, clientip, timestamp, virtname, deploymentid, activityresult, extrainformation from audit <where> order by timestamp desc limit :count")
    List<AuditLog> getAuditLogsDescending(@BindWhereClause WhereClause where, @Bind("count") int count);

    /**
     * The inner query keeps the newest count rows and the outer query re-sorts them oldest first.
     * With rows t1..t5 and count 3 the result is t3, t4, t5, not t1, t2, t3.
     */
    @RegisterMapper(AuditLogMapperV2.class)
    @SqlQuery("select id, userid, activitytype, clientip, timestamp, virtname, deploymentid, activityresult, extrainformation from (select id, userid, activitytype, clientip, timestamp, virtname, deploymentid, activityresult, extrainformation from audit <where> order by timestamp desc limit :count) as query order by timestamp asc")
    List<AuditLog> getAuditLogsAscending(@BindWhereClause WhereClause where, @Bind("count") int count);

    /**
     * Overload without a limit; returns every row that matches the where clause.
     */
    @RegisterMapper(AuditLogMapperV2.class)
    @SqlQuery("select id, userid, activitytype, clientip, timestamp, virtname, deploymentid, activityresult, extrainformation from audit <where> order by timestamp desc")
    List<AuditLog> getAuditLogsDescending(@BindWhereClause WhereClause where);

    @RegisterMapper(AuditLogMapperV2.class)
    @SqlQuery("select id, userid, activitytype, clientip, timestamp, virtname, deploymentid, activityresult, extrainformation from audit <where> order by timestamp asc")
    List<AuditLog> getAuditLogsAscending(@BindWhereClause WhereClause where);

    /**
     * The backslash stops StringTemplate 3 from reading < as a template delimiter. Rows strictly
     * older than date are deleted and the count is returned.
     */
    @RegisterMapper(AuditLogMapperV2.class)
    @SqlUpdate("delete from audit where timestamp \\< :todate")
    long deleteOldAuditInfo(@Bind("todate") Instant date);

    /**
     * Takes the same newest-count-then-oldest-first approach as the ascending read, limited to the
     * five lifecycle activity types and without a where template.
     */
    @RegisterMapper(ActivityLogMapper.class)
    @SqlQuery("select activitytype, virtname, clientip, timestamp from (select activitytype, virtname, clientip, timestamp from audit where (activitytype = 'Deploy' or activitytype = 'Remove' or activitytype = 'Update' or activitytype = 'Start' or activitytype = 'Stop') order by timestamp desc limit :count) as query order by timestamp asc")
    List<ActivityLog> getV1AuditInfo(@Bind("count") int count);

    /**
     * Reads the timestamp by position 4, which matches the select list of getV1AuditInfo;
     * reordering that list breaks the mapping. valueOf throws IllegalArgumentException for a type
     * with no matching constant.
     */
    class ActivityLogMapper implements ResultSetMapper<ActivityLog> {
        @Override
        public ActivityLog map(int idx, ResultSet r, StatementContext ctx) throws SQLException
        {
        	Instant timestamp =  new InstantMapper().mapColumn(r, 4, ctx);
            return new ActivityLog(
            	ActivityLog.ActivityType.valueOf(r.getString("activitytype").toUpperCase()),
            	timestamp.toEpochMilli(),
                r.getString("virtname"),
            	r.getString("clientip"));
        }
    }

    /**
     * Reads the timestamp by position 5 (id, userid, activitytype, clientip, timestamp), so all
     * four audit selects must keep that column order. A type or result string with no matching
     * constant makes valueOf throw. A null deploymentid reads as 0 through getLong.
     */
    class AuditLogMapperV2 implements ResultSetMapper<AuditLog> {
        @Override
        public AuditLog map(int idx, ResultSet r, StatementContext ctx) throws SQLException
        {
            Instant timestamp =  new InstantMapper().mapColumn(r, 5, ctx);
            return new AuditLog(
                    AuditLog.ActivityType.valueOf(r.getString("activitytype").toUpperCase()),
                    AuditLog.ActivityResult.valueOf(r.getString("activityresult").toUpperCase()),
                    timestamp,
                    r.getString("virtname"),
                    r.getString("clientip"),
                    r.getString("userid"),
                    r.getLong("deploymentid"),
                    r.getString("extrainformation"),
                    r.getLong("id"));
        }
    }
}
