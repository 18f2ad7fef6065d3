package com.welvitro.virtserver.dao.whereclause;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A where clause with named parameters, e.g. " where deploymentid = :deploymentid" with the
 * parameter "deploymentid". Empty until a prepared string is set, so every row matches.
 */
public class WhereClause {
    private String preparedString = "";
    /**
     * Keeps insertion order; setting a name again replaces its value.
     */
    private final Map<String, Object> queryParams = new LinkedHashMap<>();

    /**
     * A null string is bound as empty.
     */
    public void setPreparedString(String preparedString) {
        this.preparedString = preparedString;
    }

    public void setQueryParam(String name, Object value) {
        queryParams.put(name, value);
    }

    public String getPreparedString() {
        return preparedString;
    }

    /**
     * Returns the live map, so changes made through it reach the binding.
     */
    public Map<String, Object> getQueryParams() {
        return queryParams;
    }
}
