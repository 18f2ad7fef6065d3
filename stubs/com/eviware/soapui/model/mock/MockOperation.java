// Stand-in for the engine's mock operation: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.mock;

import com.eviware.soapui.impl.wsdl.mock.dispatch.MockOperationDispatcher;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterDispatcherContext;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterRuleEngine;
import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.Releasable;
import com.eviware.soapui.model.iface.Operation;
import com.eviware.soapui.model.testsuite.Assertable;

import java.util.List;

/**
 * One operation (SOAP) or action (REST) of a mock service, holding the responses it can send.
 */
public interface MockOperation<Req extends GenericMockRequest, Resp extends GenericMockResponse>
        extends ModelItem, Assertable, Releasable {

    GenericMockService getMockService();

    int getMockResponseCount();

    Resp getMockResponseAt(int index);

    Resp getMockResponseByName(String name);

    Resp addNewMockResponse(String name);

    Operation getOperation();

    String getDispatchStyle();

    MockOperationDispatcher setDispatchStyle(String dispatchStyle);

    String getDefaultResponse();

    void setDefaultResponse(String defaultResponse);

    boolean isRouteEnabled();

    void setRouteEnabled(boolean enabled);

    boolean isSaveRoutedResponse();

    void setSaveRoutedResponse(boolean saveRoutedResponse);

    MockOperationDispatcher getDispatcher();

    MockResult<Req, Resp> getLastMockResult();

    List<Resp> getMockResponses();

    void removeMockResponse(Resp response);

    void addResponseFromResult(MockResult<Req, Resp> result);

    String getScript();

    void setScript(String script);

    String getDispatchXPath();

    void setDispatchXPath(String xpath);

    String getScriptHelpUrl();

    void setMockResultRoutedOperation(MockResult mockResult);

    ParameterRuleEngine getParameterRuleEngine(ParameterDispatcherContext context);
}
