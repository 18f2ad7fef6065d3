// Stand-in for the engine's mock service: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.mock;

import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.impl.wsdl.mock.WsdlMockRunContext;
import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.support.AbstractModelItem;
import com.eviware.soapui.model.support.XmlConfig;
import com.eviware.soapui.ready.virt.constraints.VirtConstraints;
import com.eviware.soapui.ready.virt.constraints.error.VirtError;
import com.eviware.soapui.ready.virt.datasource.VirtDataSources;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * A mock service of any protocol in a project: name, id, the virt constraints, its operations and
 * the runner that currently runs it.
 * <p>
 * A subclass that is kept in project files needs a public constructor (WsdlProject, String name),
 * and keeps its own state by overriding {@link #writeConfig(Element)} and
 * {@link #readConfig(Element)} (calling super).
 */
public abstract class GenericMockService extends AbstractModelItem {

    private final WsdlProject project;
    private final List<MockOperation> mockOperations = new CopyOnWriteArrayList<>();
    private final VirtDataSources dataSources = new VirtDataSources();
    private VirtConstraints constraints = new VirtConstraints();
    private MockRunner mockRunner;

    protected GenericMockService(WsdlProject project, String name) {
        super(project, name);
        this.project = project;
    }

    public WsdlProject getProject() {
        return project;
    }

    public VirtConstraints getConstraints() {
        return constraints;
    }

    public void setConstraints(VirtConstraints constraints) {
        this.constraints = constraints;
    }

    public VirtDataSources getDataSources() {
        return dataSources;
    }

    public MockRunner getMockRunner() {
        return mockRunner;
    }

    public void setMockRunner(MockRunner mockRunner) {
        this.mockRunner = mockRunner;
    }

    public List<? extends MockOperation> getMockOperationList() {
        return new ArrayList<>(mockOperations);
    }

    public void addMockOperation(MockOperation mockOperation) {
        mockOperations.add(mockOperation);
    }

    public void removeMockOperation(MockOperation mockOperation) {
        mockOperations.remove(mockOperation);
    }

    public MockOperation getMockOperationByName(String name) {
        for (MockOperation mockOperation : mockOperations) {
            if (mockOperation.getName().equals(name)) {
                return mockOperation;
            }
        }
        return null;
    }

    @Override
    public List<? extends ModelItem> getChildren() {
        return getMockOperationList();
    }

    /**
     * The stand-in runs no scripts; a service has no start script to run.
     */
    public void runStartScript(WsdlMockRunContext runContext, MockRunner runner) throws Exception {
    }

    /**
     * The stand-in runs no scripts; a service has no stop script to run.
     */
    public void runStopScript(WsdlMockRunContext runContext, MockRunner runner) throws Exception {
    }

    /**
     * Writes id, description, settings and constraints onto the service's element; the project
     * has written the type and name.
     */
    public void writeConfig(Element element) {
        XmlConfig.setAttr(element, "id", getId());
        XmlConfig.addText(element, "description", getDescription());
        XmlConfig.writeSettings(element, getSettings());
        Element constraintsElement = XmlConfig.add(element, "constraints");
        constraintsElement.setAttribute("latency", String.valueOf(constraints.getLatency()));
        constraintsElement.setAttribute("minApplicationDelay", String.valueOf(constraints.getMinApplicationDelay()));
        VirtError virtError = constraints.getVirtError();
        if (virtError != null) {
            Element errorElement = XmlConfig.add(constraintsElement, "virtError");
            errorElement.setAttribute("startTime", String.valueOf(virtError.getStartTime()));
            errorElement.setAttribute("duration", String.valueOf(virtError.getDuration()));
            errorElement.setAttribute("endless", String.valueOf(virtError.getEndless()));
            errorElement.setAttribute("errorCode", String.valueOf(virtError.getErrorCode()));
            XmlConfig.addText(errorElement, "content", virtError.getResponseContent());
        }
    }

    public void readConfig(Element element) {
        setId(XmlConfig.attr(element, "id", getId()));
        setDescription(XmlConfig.childText(element, "description"));
        XmlConfig.readSettings(element, getSettings());
        Element constraintsElement = XmlConfig.child(element, "constraints");
        if (constraintsElement != null) {
            constraints.setLatency(XmlConfig.intAttr(constraintsElement, "latency", 0));
            constraints.setMinApplicationDelay(XmlConfig.intAttr(constraintsElement, "minApplicationDelay", 0));
            Element errorElement = XmlConfig.child(constraintsElement, "virtError");
            if (errorElement != null) {
                VirtError virtError = new VirtError();
                virtError.setStartTime(XmlConfig.intAttr(errorElement, "startTime", virtError.getStartTime()));
                virtError.setDuration(XmlConfig.intAttr(errorElement, "duration", virtError.getDuration()));
                virtError.setEndless(XmlConfig.boolAttr(errorElement, "endless", false));
                virtError.setErrorCode(XmlConfig.intAttr(errorElement, "errorCode", 0));
                virtError.setResponseContent(XmlConfig.childText(errorElement, "content"));
                constraints.setVirtError(virtError);
            }
        }
    }
}
