// Stand-in for the engine's parameter dispatch rule: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl.mock.dispatch;

import com.eviware.soapui.model.mock.MockRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named rule: when all its conditions hold for a request, the response it names answers.
 */
public class ParameterRule {

    /**
     * One condition: the request's parameter of the given type and name, compared with a value.
     */
    public static class Condition {
        private final ParameterType type;
        private final String name;
        private final String value;
        private final ParameterOperation operation;

        Condition(ParameterType type, String name, String value, ParameterOperation operation) {
            this.type = type;
            this.name = name;
            this.value = value == null ? "" : value;
            this.operation = operation;
        }

        public ParameterType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public ParameterOperation getOperation() {
            return operation;
        }

        boolean matches(MockRequest request) {
            String actual = null;
            if (type == ParameterType.HEADER && request.getHttpRequest() != null) {
                actual = request.getHttpRequest().getHeader(name);
            }
            return operation.matches(actual == null ? "" : actual, value);
        }
    }

    private final String name;
    private final List<Condition> conditions = new ArrayList<>();
    private String returnResponseName;

    public ParameterRule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addCondition(ParameterType type, String parameterName, String value, ParameterOperation operation) {
        conditions.add(new Condition(type, parameterName, value, operation));
    }

    public List<Condition> getConditions() {
        return Collections.unmodifiableList(conditions);
    }

    public String getReturnResponseName() {
        return returnResponseName;
    }

    public void setReturnResponseName(String returnResponseName) {
        this.returnResponseName = returnResponseName;
    }

    public boolean matches(MockRequest request) {
        for (Condition condition : conditions) {
            if (!condition.matches(request)) {
                return false;
            }
        }
        return true;
    }
}
