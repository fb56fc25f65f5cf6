/*
 * Paper tray option built from an XML element by fromXml, with a tray name set through chainable
 * setTrayName.
 */
package app.print.model;

import app.printer.details.XmlUtils;

import org.w3c.dom.Element;

public class TrayOption extends Option {
    public final String bin;
    public String trayName;

    public TrayOption(String id, String bin) {
        super(id);
        this.bin = bin;
        this.trayName = "";
    }

    public static TrayOption fromXml(Element element) {
        String bin = element.getAttribute("bin");
        String name = element.getAttribute("name");
        // Uses the element's text when the name attribute is absent or empty, since getAttribute
        // returns an empty string in that case.
        String tray = name.isEmpty() ? XmlUtils.getText(element) : name;
        return new TrayOption(bin, "").setTrayName(tray);
    }

    public TrayOption setTrayName(String trayName) {
        this.trayName = trayName;
        return this;
    }
}
