// Stand-in for the engine's project: written from this project's callers; not the engine itself.
package com.eviware.soapui.impl.wsdl;

import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.eviware.soapui.impl.wsdl.mock.WsdlMockService;
import com.eviware.soapui.model.ModelItem;
import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.model.mock.MockOperation;
import com.eviware.soapui.model.project.Project;
import com.eviware.soapui.model.support.AbstractModelItem;
import com.eviware.soapui.model.support.XmlConfig;
import com.eviware.soapui.ready.virt.wsdl.WsdlMockServicePro;
import com.eviware.soapui.support.SoapUIException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A project: SOAP interfaces and mock services (REST, SOAP, or any other GenericMockService
 * subclass), read from and written to a plain XML project file.
 */
public class WsdlProject extends AbstractModelItem implements Project {

    public static final String ROOT_ELEMENT = "project";
    static final String TYPE_REST = "rest";
    static final String TYPE_SOAP = "soap";

    private final List<WsdlInterface> interfaces = new CopyOnWriteArrayList<>();
    private final List<GenericMockService> mockServices = new CopyOnWriteArrayList<>();
    private String path;
    private volatile boolean released;

    /**
     * A new, empty project that has no file yet.
     */
    public WsdlProject() {
        super(null, "Project");
    }

    /**
     * Reads the project from its file.
     */
    public WsdlProject(String path) throws IOException, SoapUIException {
        this();
        this.path = path;
        load(new File(path));
    }

    public String getPath() {
        return path;
    }

    public boolean isReleased() {
        return released;
    }

    public List<WsdlInterface> getInterfaceList() {
        return new ArrayList<>(interfaces);
    }

    public WsdlInterface addNewInterface(String name) {
        WsdlInterface wsdlInterface = new WsdlInterface(this, name);
        interfaces.add(wsdlInterface);
        return wsdlInterface;
    }

    public List<GenericMockService> getMockServiceList() {
        return new ArrayList<>(mockServices);
    }

    /**
     * Adds a mock service made for this project (its getProject() is this project).
     */
    public void addMockService(GenericMockService mockService) {
        if (mockService.getProject() != this) {
            throw new IllegalArgumentException("Mock service [" + mockService.getName() + "] belongs to another project");
        }
        mockServices.add(mockService);
    }

    public void removeMockService(GenericMockService mockService) {
        mockServices.remove(mockService);
    }

    @Override
    public WsdlMockService getMockServiceByName(String name) {
        for (GenericMockService mockService : mockServices) {
            if (mockService instanceof WsdlMockService && mockService.getName().equals(name)) {
                return (WsdlMockService) mockService;
            }
        }
        return null;
    }

    @Override
    public RestMockService getRestMockServiceByName(String name) {
        for (GenericMockService mockService : mockServices) {
            if (mockService instanceof RestMockService && mockService.getName().equals(name)) {
                return (RestMockService) mockService;
            }
        }
        return null;
    }

    @Override
    public RestMockService addNewRestMockService(String name) {
        RestMockService mockService = new RestMockService(this, name);
        addMockService(mockService);
        return mockService;
    }

    public WsdlMockServicePro addNewWsdlMockService(String name) {
        WsdlMockServicePro mockService = new WsdlMockServicePro(this, name);
        addMockService(mockService);
        return mockService;
    }

    @Override
    public List<? extends ModelItem> getChildren() {
        List<ModelItem> children = new ArrayList<>(interfaces);
        children.addAll(mockServices);
        return children;
    }

    @Override
    public void release() {
        // The engine's release also releases the project's interfaces and mock services
        // themselves; this stub only sets the flag and releases each mock operation.
        released = true;
        for (GenericMockService mockService : mockServices) {
            for (MockOperation mockOperation : mockService.getMockOperationList()) {
                mockOperation.release();
            }
        }
    }

    /**
     * Writes the project to its file.
     */
    public void save() throws IOException {
        if (path == null) {
            throw new IOException("Project [" + getName() + "] has no file yet");
        }
        saveIn(new File(path));
    }

    /**
     * Writes the project to the given file, which becomes its file.
     */
    public void saveIn(File file) throws IOException {
        writeTo(file);
        path = file.getAbsolutePath();
    }

    /**
     * Writes a copy of the project to the given file; the project keeps its own file.
     */
    public void writeTo(File file) throws IOException {
        // The engine keeps projects in its own namespaced soapui-project format; this stub writes
        // and reads a plain layout under a "project" root, so neither can open the other's files.
        Document document = XmlConfig.newDocument();
        Element root = document.createElement(ROOT_ELEMENT);
        document.appendChild(root);
        XmlConfig.setAttr(root, "name", getName());
        XmlConfig.setAttr(root, "id", getId());
        XmlConfig.addText(root, "description", getDescription());
        XmlConfig.writeSettings(root, getSettings());
        for (WsdlInterface wsdlInterface : interfaces) {
            Element interfaceElement = XmlConfig.add(root, "interface");
            XmlConfig.setAttr(interfaceElement, "name", wsdlInterface.getName());
            XmlConfig.setAttr(interfaceElement, "id", wsdlInterface.getId());
            for (WsdlOperation operation : wsdlInterface.getOperationList()) {
                Element operationElement = XmlConfig.add(interfaceElement, "operation");
                XmlConfig.setAttr(operationElement, "name", operation.getName());
                XmlConfig.setAttr(operationElement, "id", operation.getId());
                XmlConfig.setAttr(operationElement, "bindingOperationName", operation.getBindingOperationName());
                XmlConfig.setAttr(operationElement, "action", operation.getAction());
            }
        }
        for (GenericMockService mockService : mockServices) {
            Element serviceElement = XmlConfig.add(root, "mockService");
            XmlConfig.setAttr(serviceElement, "type", typeOf(mockService));
            XmlConfig.setAttr(serviceElement, "name", mockService.getName());
            mockService.writeConfig(serviceElement);
        }
        XmlConfig.write(document, file);
    }

    private void load(File file) throws IOException, SoapUIException {
        Document document;
        try {
            document = XmlConfig.parse(file);
        } catch (SAXException e) {
            throw new SoapUIException("Not a readable project file [" + file + "]: " + e.getMessage());
        }
        Element root = document.getDocumentElement();
        if (!ROOT_ELEMENT.equals(XmlConfig.localName(root))) {
            throw new SoapUIException("Not a project file [" + file + "]");
        }
        setName(XmlConfig.attr(root, "name", getName()));
        setId(XmlConfig.attr(root, "id", getId()));
        setDescription(XmlConfig.childText(root, "description"));
        XmlConfig.readSettings(root, getSettings());
        for (Element interfaceElement : XmlConfig.children(root, "interface")) {
            WsdlInterface wsdlInterface = addNewInterface(interfaceElement.getAttribute("name"));
            wsdlInterface.setId(XmlConfig.attr(interfaceElement, "id", wsdlInterface.getId()));
            for (Element operationElement : XmlConfig.children(interfaceElement, "operation")) {
                WsdlOperation operation = wsdlInterface.addNewOperation(operationElement.getAttribute("name"));
                operation.setId(XmlConfig.attr(operationElement, "id", operation.getId()));
                operation.setBindingOperationName(XmlConfig.attr(operationElement, "bindingOperationName", operation.getName()));
                operation.setAction(XmlConfig.attr(operationElement, "action", null));
            }
        }
        for (Element serviceElement : XmlConfig.children(root, "mockService")) {
            GenericMockService mockService = createMockService(serviceElement.getAttribute("type"), serviceElement.getAttribute("name"));
            mockService.readConfig(serviceElement);
            mockServices.add(mockService);
        }
    }

    private static String typeOf(GenericMockService mockService) {
        if (mockService instanceof RestMockService) {
            return TYPE_REST;
        }
        if (mockService instanceof WsdlMockService) {
            return TYPE_SOAP;
        }
        return mockService.getClass().getName();
    }

    /**
     * "rest" and "soap" are the services of this engine; any other type names a GenericMockService
     * subclass with a public (WsdlProject, String) constructor.
     */
    private GenericMockService createMockService(String type, String name) throws SoapUIException {
        if (TYPE_REST.equals(type)) {
            return new RestMockService(this, name);
        }
        if (TYPE_SOAP.equals(type)) {
            return new WsdlMockServicePro(this, name);
        }
        try {
            Class<?> serviceClass = Class.forName(type, false, WsdlProject.class.getClassLoader());
            if (!GenericMockService.class.isAssignableFrom(serviceClass)) {
                throw new SoapUIException("Unknown mock service type [" + type + "]");
            }
            Constructor<?> constructor = serviceClass.getConstructor(WsdlProject.class, String.class);
            return (GenericMockService) constructor.newInstance(this, name);
        } catch (ReflectiveOperationException e) {
            throw new SoapUIException("Unknown mock service type [" + type + "]: " + e);
        }
    }
}
