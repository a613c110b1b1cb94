package com.brironia.mobile.android.integrion.usb_plugin;

import com.brironia.mobile.android.integrion.usb_plugin.exceptions.IntegrionUSBInvalidWriteDataException;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Build data used for making a request to the device.
 */

class RequestBuilder {
    /**
     * Sent unchanged in every request header whatever the payload length. The digit after it is
     * "1" for GET and "3" for POST.
     */
    private static final String DATA_LENGTH = "0031";
    private static final String URL_DATA = "/gainspan/profile/brironia";
    /**
     * Cycles 0 to 15 and wraps, so only 16 consecutive requests from one builder get distinct
     * cids.
     */
    private int CID = 0;

    Request build() {
        String cID = nextCIDValue();
        String payload = getPayload(cID);
        return new Request ("GET", cID, payload);

    }

    /**
     * data must be XML. Each child element of every "index" element becomes one G sequence after
     * the POST header.
     */
    Request build(String data) {
        String cID = nextCIDValue();
        String payload = postPayload(cID, data);
        return new Request ("POST", cID, payload);
    }

    private String getPayload(String CID) {
        return basePayload(GainspanConstants.GAINSPAN_GET_XML_TYPE, CID);
    }

    private String postPayload(String CID, String data) {
        return basePayload(GainspanConstants.GAINSPAN_POST_XML_TYPE, CID) +
                convertXmlData(data);
    }

    private String basePayload(String number, String CID) {
        return GainspanConstants.ESC + "K" + CID +
                DATA_LENGTH + number + URL_DATA;
    }

    /**
     * Returns the current value, then advances. For example, 15 returns "f" and resets the counter
     * to 0.
     */
    private String nextCIDValue() {
        String CIDstring = Integer.toHexString(CID);
        CID = (CID + 1) % 16;
        return CIDstring;
    }

    private String convertXmlData(String data) {
        StringBuilder EscKSequence = new StringBuilder();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Reject DOCTYPE declarations so no external entities are resolved.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // The parser does not support this feature.
            }
            DocumentBuilder builder = factory.newDocumentBuilder();

            InputSource is = new InputSource(new StringReader(data));

            Document doc = builder.parse(is);
            doc.getDocumentElement().normalize();

            // Gets the rootNode to be posted to the peripheral.
            NodeList flowList = doc.getElementsByTagName("index");

            // Used to get the children nodes from the rootNode to be posted to the peripheral.
            for (int i = 0; i < flowList.getLength(); i++) {
                Node node = flowList.item(i);
                NodeList childList = node.getChildNodes();

                for (int j = 0; j < childList.getLength(); j++) {
                    // Whitespace and other text between the child elements is not a field.
                    if (childList.item(j).getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    // Get the node name to be converted.
                    String rootNode = childList.item(j).getNodeName();
                    String rootValue = (childList.item(j).getTextContent()).trim();

                    // Write the node name and value in the format for the serial port.
                    rootNode = rootNode + ":" + rootValue;

                    // Append the G to the front based on the length of the data that is to be sent.
                    // We do not know the length of the data in the XML file so it has to be checked on the fly.

                    // Length of data < 10
                    if (rootNode.length() < 10) {
                        String gSeq = GainspanConstants.ESC + "G000";
                        rootNode = gSeq + rootNode.length() + rootNode + gSeq + "0";
                    } else { // Assumes length of data < 100. If length > 100, this is not correct.
                        String gSeq = GainspanConstants.ESC + "G00";
                        rootNode = gSeq + rootNode.length() + rootNode + gSeq + "00";
                    }
                    EscKSequence.append(rootNode);
                }
            }
        }  catch (Exception e) {
            // Any parse or DOM failure is reported as this exception, carrying the original input.
            throw new IntegrionUSBInvalidWriteDataException(data);
        }
        return      EscKSequence.toString();
    }
}
