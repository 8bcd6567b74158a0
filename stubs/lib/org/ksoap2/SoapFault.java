// Stand-in for kSOAP2 3.x org.ksoap2.SoapFault (ksoap2-android is not served by the registries
// here): a soap:Fault reply read into an IOException.
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;
    public String faultactor;

    /** Reads faultcode, faultstring and faultactor; other children such as detail are skipped. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, "Fault");
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() != XmlPullParser.START_TAG || parser.getDepth() != depth + 1)
                continue;
            String name = parser.getName();
            if ("faultcode".equals(name))
                faultcode = parser.nextText();
            else if ("faultstring".equals(name))
                faultstring = parser.nextText();
            else if ("faultactor".equals(name))
                faultactor = parser.nextText();
        }
    }

    @Override
    public String getMessage() {
        return faultstring;
    }
}
