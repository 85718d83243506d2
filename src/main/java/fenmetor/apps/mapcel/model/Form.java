package fenmetor.apps.mapcel.model;

import org.w3c.dom.Element;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import fenmetor.apps.mapcel.logic.Logger;

/**
 * A local form file of the FORMS dir. Its root element carries the form's id, code, name and
 * check-in-only flag: &lt;form id="7" code="INS" name="Inspección" checkinOnly="true"&gt;.
 */
public class Form {

    private int _id;
    private String _code = "";
    private String _name = "";
    private boolean _checkinOnly;

    /**
     * A file that cannot be read gives a form with an empty code, which matches no folio form.
     */
    public static Form Parse(String path) {
        Form form = new Form();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(path)).getDocumentElement();
            form._code = root.getAttribute("code");
            form._name = root.getAttribute("name");
            form._checkinOnly = Boolean.parseBoolean(root.getAttribute("checkinOnly"));
            form._id = Integer.parseInt(root.getAttribute("id"));
        } catch (Exception e) {
            Logger.AppendLog("Cannot read form " + path + ": " + e);
        }
        return form;
    }

    public int getId() {
        return _id;
    }

    public String getCode() {
        return _code;
    }

    public String getName() {
        return _name;
    }

    public boolean isCheckinOnly() {
        return _checkinOnly;
    }
}
