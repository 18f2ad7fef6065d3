// Stand-in for the engine's project file support: written from this project's callers; not the engine itself.
package com.eviware.soapui.model.support;

import com.eviware.soapui.model.settings.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DOM helpers for the plain XML project file.
 */
public final class XmlConfig {

    private XmlConfig() {
    }

    public static DocumentBuilder newBuilder() throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Project files and request bodies come from outside: no DTDs or external entities.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Parse errors are thrown to the caller, not printed.
            builder.setErrorHandler(new DefaultHandler());
            return builder;
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

    public static Document newDocument() throws IOException {
        return newBuilder().newDocument();
    }

    public static Document parse(File file) throws IOException, SAXException {
        return newBuilder().parse(file);
    }

    public static Document parse(InputStream in) throws IOException, SAXException {
        return newBuilder().parse(in);
    }

    public static void write(Document document, File file) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(document), new StreamResult(file));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    public static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(localName(node)))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    public static Element child(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    public static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    public static Element add(Element parent, String name) {
        Element element = parent.getOwnerDocument().createElement(name);
        parent.appendChild(element);
        return element;
    }

    public static void setAttr(Element element, String name, Object value) {
        if (value != null) {
            element.setAttribute(name, String.valueOf(value));
        }
    }

    public static String attr(Element element, String name, String defaultValue) {
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    public static int intAttr(Element element, String name, int defaultValue) {
        return element.hasAttribute(name) ? Integer.parseInt(element.getAttribute(name).trim()) : defaultValue;
    }

    public static boolean boolAttr(Element element, String name, boolean defaultValue) {
        return element.hasAttribute(name) ? Boolean.parseBoolean(element.getAttribute(name).trim()) : defaultValue;
    }

    /**
     * Text of the named child, or null when there is no such child.
     */
    public static String childText(Element parent, String name) {
        Element child = child(parent, name);
        return child == null ? null : child.getTextContent();
    }

    public static void addText(Element parent, String name, String text) {
        if (text != null) {
            add(parent, name).setTextContent(text);
        }
    }

    public static void writeSettings(Element parent, Settings settings) {
        if (settings instanceof ModelItemSettings) {
            Map<String, String> all = ((ModelItemSettings) settings).getAll();
            if (!all.isEmpty()) {
                Element element = add(parent, "settings");
                for (Map.Entry<String, String> entry : all.entrySet()) {
                    Element setting = add(element, "setting");
                    setting.setAttribute("name", entry.getKey());
                    setting.setTextContent(entry.getValue());
                }
            }
        }
    }

    public static void readSettings(Element parent, Settings settings) {
        Element element = child(parent, "settings");
        if (element != null) {
            for (Element setting : children(element, "setting")) {
                settings.setString(setting.getAttribute("name"), setting.getTextContent());
            }
        }
    }
}
