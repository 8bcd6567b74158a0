// Stand-in for kSOAP2 3.x org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2-android is not
// served by the registries here). Writes bodyOut as the method element with one child element per
// property, and reads the reply body into a SoapObject whose properties are its child elements.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the method element declares its namespace as the default one, so the
     * properties are in it too. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    @Override
    public void writeBody(XmlSerializer writer) throws IOException {
        SoapObject body = (SoapObject) bodyOut;
        writer.setPrefix(dotNet ? "" : "n0", body.namespace);
        writer.startTag(body.namespace, body.name);
        String propertyNamespace = dotNet ? body.namespace : "";
        for (int i = 0; i < body.propertyNames.size(); i++) {
            writer.startTag(propertyNamespace, body.propertyNames.get(i));
            Object value = body.propertyValues.get(i);
            if (value != null)
                writer.text(value.toString());
            writer.endTag(propertyNamespace, body.propertyNames.get(i));
        }
        writer.endTag(body.namespace, body.name);
    }

    /** A soap:Fault is thrown as a SoapFault and leaves bodyIn null. */
    @Override
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            SoapFault fault = new SoapFault();
            fault.parse(parser);
            throw fault;
        }
        bodyIn = read(parser, true);
    }

    /** Reads the element at the parser: a SoapObject when it has child elements (or when asked
     * for one), otherwise its text. */
    private Object read(XmlPullParser parser, boolean asObject) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        SoapObject object = asObject ? new SoapObject(namespace, name) : null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (object == null)
                    object = new SoapObject(namespace, name);
                object.addProperty(parser.getName(), read(parser, false));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return object != null ? object : text.toString();
    }
}
