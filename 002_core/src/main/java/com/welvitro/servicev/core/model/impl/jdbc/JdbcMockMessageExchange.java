package com.welvitro.servicev.core.model.impl.jdbc;

import com.eviware.soapui.impl.rest.panels.mock.MockResultMessageExchange;

/**
 * The exchange of a JDBC virt: one statement received and the result it was answered with.
 */
public interface JdbcMockMessageExchange extends MockResultMessageExchange {
}
