/*
 * Holds shared protocol strings: the escape character, an XML send command header and two type
 * codes.
 */
package com.brironia.mobile.android.integrion.usb_plugin;

class GainspanConstants {

	static final String ESC = Character.toString((char)27);
	static final String AT_XMLSEND_HEADER = "AT+XMLSEND";
	static final String GAINSPAN_GET_XML_TYPE = "1";
	static final String GAINSPAN_POST_XML_TYPE = "3";

}
