// Stand-in for the engine's assertion helper: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.support.assertions;

import com.eviware.soapui.model.iface.MessageExchange;
import com.eviware.soapui.model.mock.MockRunContext;
import com.eviware.soapui.model.testsuite.Assertable.AssertionStatus;
import com.eviware.soapui.model.testsuite.TestAssertion;
import com.eviware.soapui.ready.virt.VirtAssertionResult;

import java.util.ArrayList;
import java.util.List;

public class AssertionsSupport {

    private AssertionsSupport() {
    }

    /**
     * One result per assertion. The stand-in's assertions carry no rule to check, so each result
     * is UNKNOWN and says so.
     */
    public static List<VirtAssertionResult> applyAssertions(List<? extends TestAssertion> assertions, MessageExchange messageExchange,
                                                            MockRunContext context, String assertablePath, String level) {
        List<VirtAssertionResult> results = new ArrayList<>();
        if (assertions != null) {
            for (TestAssertion assertion : assertions) {
                results.add(new VirtAssertionResult(level + " " + assertablePath, AssertionStatus.UNKNOWN,
                        "Assertion " + assertion + " cannot be checked by this engine"));
            }
        }
        return results;
    }
}
