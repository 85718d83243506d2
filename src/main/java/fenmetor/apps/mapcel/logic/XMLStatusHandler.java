/*
 * As a SAX parser walks the document, builds a map from activity key to that activity's status
 * entries. startElement opens or reuses the list for an activity and adds each status found inside
 * it. endElement then closes the list, so any later status falls outside every activity and is
 * dropped. GetData is meant to be read after parsing ends.
 */
package fenmetor.apps.mapcel.logic;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads Status.xml: each &lt;activity key="..."&gt; holds its &lt;status name="..." value="..."/&gt;
 * entries, which GetData() returns grouped by key.
 */
public class XMLStatusHandler extends DefaultHandler {

    private final Map<String, ArrayList<NameValue>> _data = new HashMap<>();
    private ArrayList<NameValue> _current;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("activity")) {
            String key = attributes.getValue("key");
            // A key seen again reuses its list, so a second activity with the same key appends to
            // the first one's entries instead of replacing them. A missing key attribute gives a
            // null key, which HashMap accepts.
            _current = _data.get(key);
            if (_current == null) {
                _current = new ArrayList<>();
                _data.put(key, _current);
            }
        } else if (qName.equals("status") && _current != null) {
            _current.add(new NameValue(attributes.getValue("name"), attributes.getValue("value")));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equals("activity")) {
            _current = null;
        }
    }

    /**
     * Returns the live map itself, not a copy.
     */
    public Map<String, ArrayList<NameValue>> GetData() {
        return _data;
    }

    public static class NameValue {
        private final String _name;
        private final String _value;

        public NameValue(String name, String value) {
            _name = name;
            _value = value;
        }

        public String getName() {
            return _name;
        }

        public String getValue() {
            return _value;
        }
    }
}
