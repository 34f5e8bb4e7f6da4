/*
 * Flattens an XML string into pairs of element name and text with a pull parser, tracking the name
 * of the element opened last.
 */
package com.zaltetor.util;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {

    /**
     * Maps each element name to its trimmed text, e.g. token_id or err_info of the TenPay answer.
     * Elements with no text are left out; a name seen twice keeps its last text.
     */
    public static HashMap<String, String> parseXml(String xml)
            throws XmlPullParserException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        String name = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                name = parser.getName();
            } else if (event == XmlPullParser.END_TAG) {
                // Cleared at any end tag, so text after a child closes is dropped: for an element
                // a holding x, then a child b holding y, then z, the map gets a=x and b=y, and z
                // is lost. Attributes are never read.
                name = null;
            } else if (event == XmlPullParser.TEXT && name != null) {
                String text = parser.getText().trim();
                // Whitespace between tags trims to empty and is skipped.
                if (text.length() > 0) {
                    map.put(name, text);
                }
            }
        }
        return map;
    }
}
