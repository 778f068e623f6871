/*
 * Parses one XML file into a DOM at construction and answers XPath queries on it: the port
 * attributes and base files of scheduler.xml, and the HTTP and HTTPS connector ports of jetty.xml.
 * The package-level parse is also used for Hibernate files. A query that finds nothing gives an
 * empty string, not null.
 */
package com.jalsavex.izpack.util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// reads the settings of a previous installation from JobScheduler's scheduler.xml and from Jetty's jetty.xml
public class XmlInfo {

    private final Document doc;
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    public XmlInfo(File xmlFile) throws ParserConfigurationException, SAXException, IOException {
        doc = parse(xmlFile);
    }

    // the DTDs that these files name (Jetty's, Hibernate's) are not fetched
    static Document parse(File xmlFile) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The feature name is the one the JDK's built-in parser understands; a factory that does
        // not support it throws ParserConfigurationException here.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(xmlFile);
    }

    public String getPort() throws XPathExpressionException {
        return xpath.evaluate("/spooler/config/@port", doc);
    }

    public String getHttpPort() throws XPathExpressionException {
        return xpath.evaluate("/spooler/config/@http_port", doc);
    }

    public boolean schedulerXmlHasBaseElement(String... names) throws XPathExpressionException {
        NodeList files = (NodeList) xpath.evaluate("/spooler/config/base/@file", doc, XPathConstants.NODESET);
        for (int i = 0; i < files.getLength(); i++) {
            // Backslashes become slashes first, so ..\config\scheduler_managed.xml also reduces to
            // scheduler_managed.xml on non-Windows systems.
            String baseFile = new File(files.item(i).getNodeValue().replace('\\', '/')).getName();
            for (String name : names) {
                if (baseFile.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getJettyHTTPPort() throws XPathExpressionException {
        // A connector counts as HTTPS when its class or any nested New names Ssl, and this query
        // is the exact complement of that one.
        return getJettyPort("//New[not(contains(@class,'Ssl')) and not(.//New[contains(@class,'Ssl')])]");
    }

    public String getJettyHTTPSPort() throws XPathExpressionException {
        return getJettyPort("//New[contains(@class,'Ssl') or .//New[contains(@class,'Ssl')]]");
    }

    // the port that a connector sets, given as text or as the default of a nested Property or SystemProperty
    private String getJettyPort(String connector) throws XPathExpressionException {
        // Only the first match is used; translate lowercases the P, so name="Port" matches too.
        Element port = (Element) xpath.evaluate(connector + "/Set[translate(@name,'P','p')='port']", doc, XPathConstants.NODE);
        if (port == null) {
            return "";
        }
        String value = port.getTextContent().trim();
        // E.g. a Set holding <SystemProperty name="jetty.port" default="40510"/> has no text and
        // gives 40510.
        return value.isEmpty() ? xpath.evaluate("*/@default", port) : value;
    }
}
