// Stand-in for the engine's Hermes (JMS) configuration helper: written from this project's callers; not the engine itself.
package com.eviware.soapui.tools;

import com.eviware.soapui.impl.support.AbstractHttpMockService;
import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.model.support.XmlConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Finds the Hermes configuration that JMS mock services need.
 */
public final class HermesConfigurationFileUtils {

    public static final String HERMES_CONFIG_FILE_NAME = "hermes-config.xml";

    private HermesConfigurationFileUtils() {
    }

    /**
     * True when the project has a mock service that is not served over HTTP (a JMS one).
     */
    public static boolean isProjectHermesDependent(WsdlProject project) {
        for (GenericMockService mockService : project.getMockServiceList()) {
            if (!(mockService instanceof AbstractHttpMockService)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The directory under the given one that holds hermes-config.xml.
     *
     * @throws IllegalStateException when there is none
     */
    public static File resolveHermesConfigurationDependencies(File directory) {
        try (Stream<Path> files = Files.walk(directory.toPath())) {
            Optional<Path> config = files
                    .filter(file -> file.getFileName().toString().equals(HERMES_CONFIG_FILE_NAME))
                    .findFirst();
            if (!config.isPresent()) {
                throw new IllegalStateException("No " + HERMES_CONFIG_FILE_NAME + " found in the project package");
            }
            return config.get().getParent().toFile();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the project package in [" + directory + "]", e);
        }
    }

    /**
     * The broker URL of a JMS session, from hermes-config.xml in the given directory, written as
     * {@code <hermes><session name="local" brokerUrl="tcp://127.0.0.1:61616"/></hermes>}.
     *
     * @return null when the directory is null or its configuration names no such session
     */
    public static String getBrokerUrl(String hermesConfigDirectory, String sessionName) throws IOException {
        if (hermesConfigDirectory == null) {
            return null;
        }
        try {
            Element root = XmlConfig.parse(new File(hermesConfigDirectory, HERMES_CONFIG_FILE_NAME)).getDocumentElement();
            for (Element session : XmlConfig.children(root, "session")) {
                if (session.getAttribute("name").equals(sessionName)) {
                    return XmlConfig.attr(session, "brokerUrl", null);
                }
            }
            return null;
        } catch (SAXException e) {
            throw new IOException("Not a readable " + HERMES_CONFIG_FILE_NAME + " in [" + hermesConfigDirectory + "]", e);
        }
    }
}
