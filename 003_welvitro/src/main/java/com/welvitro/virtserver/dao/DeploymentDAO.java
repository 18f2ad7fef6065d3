/*
 * Maps SQL to Java methods for the deployment table through JDBI v2 SQL objects. Any method
 * returning Map goes through the DeploymentMapperFactory registered on the interface, which keys
 * values by lower-cased column name, turns SQL timestamps into Instant and reads autostart as
 * Boolean. Other return types use JDBI's built-in mapping. A deployment is created by insert, and
 * its content is written afterwards into the data column by insertVirt; until then
 * findFileBasedDeployments lists it.
 */
package com.welvitro.virtserver.dao;

import io.dropwizard.jdbi.args.InstantMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.skife.jdbi.v2.ResultSetMapperFactory;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.GetGeneratedKeys;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapperFactory;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * DeploymentDAO is used to query and update the VirtServers administration database.
 *
 */
@RegisterMapperFactory(DeploymentDAO.DeploymentMapperFactory.class)
public interface DeploymentDAO
{
    /**
     * Serves both as the bind name in setAutoStartForDeploymentID and as the column name that
     * readColumnValue matches, so renaming it changes both.
     */
    String AUTO_START = "autostart";

    @SqlUpdate("insert into deployment (virtid, contenttype, userid, projectpassword) values (:virtid,:contenttype, :userid, :projectpassword);")
    @GetGeneratedKeys
    long insert(@Bind("virtid") String virtid,
                @Bind("contenttype") String contenttype,
                @Bind("userid") String userid,
                @Bind("projectpassword") String projectpassword);

    @SqlQuery("select virtid from deployment where id = :id LIMIT 1")
    String findVirtIDByDeploymentID(@Bind("id") long id);

    /**
     * Each map carries all ten listed columns. findOne and findVirtByVirtid leave out port and
     * projectpassword.
     */
    @SqlQuery("select id, virtid, contenttype, userid, datedeployed, totaltimerunning, laststarted, port, autostart, projectpassword from deployment")
    List<Map<String, Object>> findAll();

    @SqlQuery("select id, virtid, contenttype, userid, datedeployed, totaltimerunning, laststarted, port, autostart, projectpassword from deployment where contenttype = 'application/ready-api-project-zip'")
    List<Map<String, Object>> findAllReadyApiProjects();

    @SqlQuery("select id, virtid, contenttype, userid, datedeployed, totaltimerunning, laststarted, autostart from deployment where id = :id LIMIT 1")
    Map<String, Object> findOne(@Bind("id") long id);

    /**
     * A virtid can have several rows; ordering by id descending picks the one with the highest id.
     */
    @SqlQuery("select id, virtid, contenttype, userid, datedeployed, totaltimerunning, laststarted, autostart from deployment where virtid = :virtid ORDER BY id desc LIMIT 1")
    Map<String, Object> findVirtByVirtid(@Bind("virtid") String virtid);

    /**
     * Ids come back as String rather than Long, unlike getAutoStartedDeploymentIDs.
     */
    @SqlQuery("select id from deployment where data is null")
    List<String> findFileBasedDeployments();

    @SqlUpdate("delete from deployment where id = :id")
    void delete(@Bind("id") long id);

    /**
     * Only positive ports, ascending, with duplicates kept.
     */
    @SqlQuery("select port from deployment where port > 0 order by port ASC")
    List<Integer> getPorts();

    @SqlUpdate("update deployment set port = :port where id = :id")
    void updatePort(@Bind("id") long id, @Bind("port") int port);

    @SqlUpdate("update deployment set totaltimerunning = :totaltimerunning where id = :id")
    void updateTotalTimeRunning(@Bind("id") long id, @Bind("totaltimerunning") long totaltimerunning);

    /**
     * datedeployed is taken from the database clock through CURRENT_TIMESTAMP, not from a bound
     * value.
     */
    @SqlUpdate("update deployment set userid = :userid, datedeployed = CURRENT_TIMESTAMP where id = :id")
    void updateDeploymentActivityNow(@Bind("id") long id, @Bind("userid") String userid);

    @SqlUpdate("update deployment set laststarted = :laststarted where id = :id")
    void updateLastStarted(@Bind("id") long id, @Bind("laststarted") Instant laststarted);

    /**
     * Boxed Integer, so the result can be null, unlike the primitive boolean of
     * getAutoStartForDeploymentID.
     */
    @SqlQuery("select port from deployment where id = :id LIMIT 1")
    Integer findPortByDeploymentID(@Bind("id") long deploymentID);

    @SqlUpdate("update deployment set autostart = :autostart where id = :id")
    void setAutoStartForDeploymentID(@Bind("id") long deploymentID, @Bind(AUTO_START) boolean autostart);

    @SqlQuery("select autostart from deployment where id = :id LIMIT 1")
    boolean getAutoStartForDeploymentID(@Bind("id") long id);

    /**
     * count(autostart) counts non-null values. With the filter it equals the number of rows whose
     * autostart is true.
     */
    @SqlQuery("select count(autostart) from deployment where autostart = true")
    int countNumberOfAutoStartedVirts();

    @SqlQuery("select id from deployment where autostart = true")
    List<Long> getAutoStartedDeploymentIDs();

    @SqlQuery("select data from deployment where id = :deploymentid")
    byte[] findVirtByDeploymentId(@Bind("deploymentid") long deploymentid);

    @SqlUpdate("update deployment set data = :data where id = :deploymentid")
    void insertVirt(@Bind("deploymentid") long deploymentid, @Bind("data") byte[] data);

    @SqlQuery("select datedeployed from deployment where id = :id LIMIT 1")
    Instant getDateDeployedForDeploymentID(@Bind("id") long id);

    /**
     * Accepts only Map.class, so String, Long, Integer, byte[] and Instant results bypass this
     * factory.
     */
    class DeploymentMapperFactory implements ResultSetMapperFactory
    {
        @Override
        public boolean accepts(Class type, StatementContext ctx)
        {
            return type.equals(Map.class);
        }

        @Override
        public ResultSetMapper mapperFor(Class type, StatementContext ctx)
        {
            return (index, r, statementContext) ->
            {
                Map map = new HashMap();
                // JDBC columns are 1-based, hence the loop runs from 1 to the column count
                // inclusive.
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
                {
                    // Lower-casing makes keys such as "virtid" match however the driver reports
                    // the column's case.
                    String columnName = r.getMetaData().getColumnName(i).toLowerCase();
                    map.put(columnName, readColumnValue(columnName, i, r, statementContext));
                }
                return map;
            };
        }

        private Object readColumnValue(String colName, int position, ResultSet r, StatementContext statementContext) throws SQLException
        {
            Object colValue = r.getObject(position);
            // The Timestamp check runs first, so date columns such as datedeployed and laststarted
            // become Instant before the name check.
            if (colValue instanceof Timestamp)
            {
                return new InstantMapper().mapColumn(r, position, statementContext);
            }
            // getBoolean turns whatever type the driver returns for autostart into a Boolean, and
            // gives false for SQL NULL.
            if (AUTO_START.equalsIgnoreCase(colName))
            {
                return r.getBoolean(position);
            }
            return colValue;
        }
    }
}
