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
    private int cidCounter = 0;

    Request build() {
        String cid = nextCidValue();
        String payload = getPayload(cid);
        return new Request ("GET", cid, payload);

    }

    /**
     * data must be XML. Each child element of every "index" element becomes one G sequence after
     * the POST header.
     */
    Request build(String data) {
        String cid = nextCidValue();
        String payload = postPayload(cid, data);
        return new Request ("POST", cid, payload);
    }

    private String getPayload(String cid) {
        return basePayload(GainspanConstants.GAINSPAN_GET_XML_TYPE, cid);
    }

    private String postPayload(String cid, String data) {
        return basePayload(GainspanConstants.GAINSPAN_POST_XML_TYPE, cid) +
                convertXmlData(data);
    }

    private String basePayload(String xmlType, String cid) {
        return GainspanConstants.ESC + "K" + cid +
                DATA_LENGTH + xmlType + URL_DATA;
    }

    /**
     * Returns the current value, then advances. For example, 15 returns "f" and resets the counter
     * to 0.
     */
    private String nextCidValue() {
        String cid = Integer.toHexString(cidCounter);
        cidCounter = (cidCounter + 1) % 16;
        return cid;
    }

    private String convertXmlData(String data) {
        StringBuilder escGSequences = new StringBuilder();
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

            // Gets the index elements whose children are posted to the peripheral.
            NodeList indexList = doc.getElementsByTagName("index");

            // Used to get the children nodes from each index element to be posted to the peripheral.
            for (int i = 0; i < indexList.getLength(); i++) {
                Node node = indexList.item(i);
                NodeList childList = node.getChildNodes();

                for (int j = 0; j < childList.getLength(); j++) {
                    // Whitespace and other text between the child elements is not a field.
                    if (childList.item(j).getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    // Get the node name to be converted.
                    String field = childList.item(j).getNodeName();
                    String fieldValue = childList.item(j).getTextContent().trim();

                    // Write the node name and value in the format for the serial port.
                    field = field + ":" + fieldValue;

                    // Append the G to the front based on the length of the data that is to be sent.
                    // We do not know the length of the data in the XML file so it has to be checked on the fly.

                    // Length of data < 10
                    if (field.length() < 10) {
                        String gSeq = GainspanConstants.ESC + "G000";
                        field = gSeq + field.length() + field + gSeq + "0";
                    } else { // Assumes length of data < 100. If length > 100, this is not correct.
                        String gSeq = GainspanConstants.ESC + "G00";
                        field = gSeq + field.length() + field + gSeq + "00";
                    }
                    escGSequences.append(field);
                }
            }
        }  catch (Exception e) {
            // Any parse or DOM failure is reported as this exception, carrying the original input.
            throw new IntegrionUSBInvalidWriteDataException(data);
        }
        return escGSequences.toString();
    }
}
