/*
 * Turns a list of name/value tags into an XML string with one root element named "index" and one
 * child per tag, in list order, each holding its value as text. The static build makes a one-shot
 * instance whose constructor prepares an empty DOM document with the root. The private build then
 * appends the children and serializes them through a default Transformer. Parser or transformer
 * setup and transform failures become IntegrionResponseError.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

import com.brironia.mobile.android.integrion.usb_plugin.exceptions.IntegrionResponseError;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// builds an XML representation of List<ResponseTag>
class XMLResponseBuilder {

    /**
     * Each call uses a fresh instance, because a builder's document keeps every child it has added
     * and reuse would append the same tags again.
     */
    public static String build(List<ResponseTag> responseTags) {
        XMLResponseBuilder builder = new XMLResponseBuilder(responseTags);
        return builder.build();
    }

    private static final String ROOT_EL_NAME = "index";

    private final List<ResponseTag> responseTags;
    private final Document document;
    private final Element rootElement;

    private XMLResponseBuilder(List<ResponseTag> responseTags) {
        this.responseTags = responseTags;
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IntegrionResponseError("could not generate XML");
        }
        document = documentBuilder.newDocument();
        rootElement = document.createElement(ROOT_EL_NAME);
        document.appendChild(rootElement);
    }

    private String build() {
        addChildElements();
        return convertToString();
    }

    private void addChildElements() {
        Iterator<ResponseTag> iterator = responseTags.iterator();
        while (iterator.hasNext()) {
            ResponseTag responseTag = iterator.next();
            // Tag names must be legal XML element names, since createElement throws a DOMException
            // otherwise.
            addChildElement(responseTag.getName(), responseTag.getValue());
        }
    }

    private void addChildElement(String elementName, String elementData) {
        Element childElement = document.createElement(elementName);
        // Values go in as text nodes, so the serializer escapes markup characters; for example
        // "a<b" is written as "a&lt;b".
        childElement.appendChild(document.createTextNode(elementData));
        rootElement.appendChild(childElement);
    }

    private String convertToString() {
        Transformer transformer;
        try {
            transformer = TransformerFactory.newInstance().newTransformer();
        } catch (TransformerConfigurationException e) {
            throw new IntegrionResponseError("could not generate XML");
        }
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        try {
            // The default Transformer copies the tree as is, so a single tag ("id","7") comes out
            // as an XML declaration followed by <index><id>7</id></index>.
            transformer.transform(new DOMSource(document), result);
        } catch (TransformerException e) {
            throw new IntegrionResponseError("could not generate XML");
        }
        return writer.toString();
    }

}
