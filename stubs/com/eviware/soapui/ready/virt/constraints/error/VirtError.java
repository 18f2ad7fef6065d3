// Stand-in for the engine's simulated virt error: written from this project's callers; not the engine itself.
package com.eviware.soapui.ready.virt.constraints.error;

/**
 * An error answer given from startTime seconds after the virt starts, for duration seconds (or
 * from then on when endless). A fresh one has error code 0 and start time -1, so it never applies.
 */
public class VirtError {

    private int startTime = -1;
    private int duration;
    private boolean endless;
    private int errorCode;
    private String responseContent;

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean getEndless() {
        return endless;
    }

    public void setEndless(boolean endless) {
        this.endless = endless;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getResponseContent() {
        return responseContent;
    }

    public void setResponseContent(String responseContent) {
        this.responseContent = responseContent;
    }
}
