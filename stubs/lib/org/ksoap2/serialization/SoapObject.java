// Stand-in for kSOAP2 3.x org.ksoap2.serialization.SoapObject (ksoap2-android is not served by the
// registries here): a named element in a namespace with ordered, named properties. Only the
// members the app's SOAP callers use; the envelope reads and writes the fields directly.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    protected String namespace;
    protected String name;
    final List<String> propertyNames = new ArrayList<String>();
    final List<Object> propertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    /** A child element's text as a String, or a SoapObject for a child that has elements. */
    public Object getProperty(int index) {
        return propertyValues.get(index);
    }
}
