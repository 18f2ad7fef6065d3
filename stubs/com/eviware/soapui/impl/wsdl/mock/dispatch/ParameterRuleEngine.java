// Stand-in for the engine's parameter rule engine: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.mock.dispatch;

import com.eviware.soapui.model.mock.MockRequest;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ordered rules of a parameter dispatcher; the first rule that holds wins.
 */
public class ParameterRuleEngine {

    private final List<ParameterRule> rules = new CopyOnWriteArrayList<>();

    public ParameterRule addRule(String name) {
        ParameterRule rule = new ParameterRule(name);
        rules.add(rule);
        return rule;
    }

    public List<ParameterRule> getRules() {
        return Collections.unmodifiableList(rules);
    }

    /**
     * The first rule whose conditions all hold for the request, or null.
     */
    public ParameterRule findMatchingRule(MockRequest request) {
        for (ParameterRule rule : rules) {
            if (rule.matches(request)) {
                return rule;
            }
        }
        return null;
    }
}
