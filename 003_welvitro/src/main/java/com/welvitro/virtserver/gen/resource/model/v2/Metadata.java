package com.welvitro.virtserver.gen.resource.model.v2;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON body of a metadata update: the port and the auto start flag, each null when not posted.
 */
public class Metadata {

    /**
     * Boxed types, so a field missing from the JSON stays null instead of reading as port 0 or
     * false.
     */
    @JsonProperty("port")
    private Integer port;

    @JsonProperty("autoStart")
    private Boolean autoStart;

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Boolean getAutoStart() {
        return autoStart;
    }

    public void setAutoStart(Boolean autoStart) {
        this.autoStart = autoStart;
    }
}
