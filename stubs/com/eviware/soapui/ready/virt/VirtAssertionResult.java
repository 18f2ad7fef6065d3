// Stand-in for the engine's virt assertion result: written from this project's callers; not the engine itself.
package com.eviware.soapui.ready.virt;

import com.eviware.soapui.model.testsuite.Assertable.AssertionStatus;

/**
 * The outcome of one assertion on a virt's message (a JSON bean).
 */
public class VirtAssertionResult {

    private String assertionName;
    private AssertionStatus status;
    private String message;

    public VirtAssertionResult() {
    }

    public VirtAssertionResult(String assertionName, AssertionStatus status, String message) {
        this.assertionName = assertionName;
        this.status = status;
        this.message = message;
    }

    public String getAssertionName() {
        return assertionName;
    }

    public void setAssertionName(String assertionName) {
        this.assertionName = assertionName;
    }

    public AssertionStatus getStatus() {
        return status;
    }

    public void setStatus(AssertionStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
