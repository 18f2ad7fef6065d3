// Stand-in for the engine's project factory: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.project;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.support.SoapUIException;

import java.io.IOException;

/**
 * Makes projects: new empty ones, or read from a project file.
 */
public class ProjectFactory {

    public Project createNew() throws IOException, SoapUIException {
        return new WsdlProjectPro();
    }

    public Project createNew(String path) throws IOException, SoapUIException {
        return new WsdlProjectPro(path);
    }

    /**
     * Project files of this engine are not encrypted, so the password is not needed to read one.
     */
    public Project createNew(String path, String password) throws IOException, SoapUIException {
        // This stub ignores the password, unlike SoapUI, which uses it to open encrypted project
        // files.
        return createNew(path);
    }
}
