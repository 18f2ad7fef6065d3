package com.welvitro.ready.db;

import com.google.inject.AbstractModule;

/**
 * Installed by VirtServerModule. The server's database bindings (DBI, DAOs) live in
 * VirtServerModule itself, so no caller needs a binding from here.
 */
public class DashboardDbModule extends AbstractModule {

    /**
     * Binds nothing. Binding a key VirtServerModule also binds would make Guice fail.
     */
    @Override
    protected void configure() {
    }
}
