package com.evvato.update.descriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads an update descriptor file:
 *
 * <pre>
 * &lt;descriptor&gt;
 *   &lt;release groupId="..." artifactId="..." version="..." extension="..."/&gt;
 *   &lt;devices&gt;
 *     &lt;device groupId="..." artifactId="..." name="..."/&gt;
 *   &lt;/devices&gt;
 * &lt;/descriptor&gt;
 * </pre>
 */
public class DescriptorReader {

    /**
     * Instantiates a new descriptor reader.
     */
    private DescriptorReader() { }

    /**
     * Reads the descriptor from the given file.
     *
     * @param file the descriptor file
     * @return the descriptor
     * @throws IOException if the file cannot be read or has no release element
     * @throws SAXException if the file is not well-formed XML
     * @throws ParserConfigurationException if no XML parser is available
     */
    public static Descriptor read(File file) throws IOException, SAXException, ParserConfigurationException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        Element releaseElement = (Element) document.getElementsByTagName("release").item(0);
        if (releaseElement == null) {
            throw new IOException("Descriptor has no release element: " + file);
        }
        Release release = new Release(
                releaseElement.getAttribute("groupId"),
                releaseElement.getAttribute("artifactId"),
                releaseElement.getAttribute("version"),
                releaseElement.getAttribute("extension"));
        List<Device> devices = new ArrayList<Device>();
        NodeList deviceElements = document.getElementsByTagName("device");
        for (int i = 0; i < deviceElements.getLength(); i++) {
            Element deviceElement = (Element) deviceElements.item(i);
            devices.add(new Device(
                    deviceElement.getAttribute("groupId"),
                    deviceElement.getAttribute("artifactId"),
                    deviceElement.getAttribute("name")));
        }
        return new Descriptor(release, devices);
    }
}
