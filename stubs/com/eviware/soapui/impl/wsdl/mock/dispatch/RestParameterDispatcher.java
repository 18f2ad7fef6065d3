// Stand-in for the engine's parameter dispatcher of REST mock actions: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.mock.dispatch;

import com.eviware.soapui.model.mock.MockOperation;
import com.eviware.soapui.model.mock.MockRequest;

/**
 * Chooses a response by rules over the request's parameters: the first rule that holds names the
 * response. When none holds, the operation's default response answers.
 */
public class RestParameterDispatcher implements MockOperationDispatcher {

    /**
     * Dispatch style name under which operations use this dispatcher.
     */
    public static final String STYLE = "PARAMETER";

    /**
     * Builds an empty dispatcher for a mock operation.
     */
    public static class Factory {
        public MockOperationDispatcher build(MockOperation mockOperation) {
            return new RestParameterDispatcher(mockOperation);
        }
    }

    private final MockOperation mockOperation;
    private final ParameterRuleEngine ruleEngine = new ParameterRuleEngine();

    public RestParameterDispatcher(MockOperation mockOperation) {
        this.mockOperation = mockOperation;
    }

    public MockOperation getMockOperation() {
        return mockOperation;
    }

    public ParameterRule addRule(String name) {
        return ruleEngine.addRule(name);
    }

    public ParameterRuleEngine getRuleEngine() {
        return ruleEngine;
    }

    @Override
    public String selectResponseName(MockRequest request) {
        ParameterRule rule = ruleEngine.findMatchingRule(request);
        return rule == null ? null : rule.getReturnResponseName();
    }
}
