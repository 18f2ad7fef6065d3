/*
 * Runs the Dropwizard migrate command from code instead of the command line. The constructor names
 * migrations.xml as the changelog and gives the parent a nested adapter that reads the
 * DataSourceFactory from the configuration. run() then calls the parent's run with the
 * configuration stored at construction and a namespace built in code.
 */
package com.welvitro.virtserver.db;

import com.welvitro.virtserver.VirtServerConfiguration;

import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.db.DatabaseConfiguration;
import io.dropwizard.migrations.DbMigrateCommand;

import java.util.HashMap;

import net.sourceforge.argparse4j.inf.Namespace;

/**
 * Migrate command that can be run directly with a given configuration.
 */
public class RunnableDbMigrateCommand extends DbMigrateCommand<VirtServerConfiguration> {
    private final VirtServerConfiguration configuration;

    /**
     * Adapter that lets the parent command obtain its DataSourceFactory from the
     * VirtServerConfiguration passed to run.
     */
    private static class SvpConfigurationDatabaseConfiguration implements
            DatabaseConfiguration<VirtServerConfiguration> {

        @Override
        public DataSourceFactory getDataSourceFactory(VirtServerConfiguration configuration) {
            return configuration.getDataSourceFactory();
        }


    }

    public RunnableDbMigrateCommand(VirtServerConfiguration configuration) {
        super(new SvpConfigurationDatabaseConfiguration(), VirtServerConfiguration.class, "migrations.xml");
        this.configuration = configuration;
    }


    /**
     * Passes no bootstrap to the parent's three-argument run, together with the built namespace
     * and the stored configuration.
     */
    public void run() throws Exception {
        this.run(null, createNamespace(), configuration);
    }

    /**
     * Sets only dry-run to false, so the changes are applied rather than just printed. Any other
     * option the parent reads is absent from the map.
     */
    private Namespace createNamespace() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("dry-run", false);
        return new Namespace(params);
    }
}
