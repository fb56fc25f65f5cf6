/*
 * Holds a user's account and contact details and fills them from an XML element.
 */
package app.printer.details;

import org.w3c.dom.Element;

public class UserInfo {
    public String accountId;
    public String name;
    public String nick;
    public String login;
    public String password;
    public String mail;
    public String phone;
    public String address;
    public String city;
    public String state;
    public String zip;
    public String country;

    public void readFromXml(Element elem) {
        // The account id comes from the id attribute. The other fields read take the text of
        // same-named child elements through XmlUtils.getElementText. Fields not read here keep
        // their previous values.
        accountId = elem.getAttribute("id");

        name = XmlUtils.getElementText(elem, "name");
        nick = XmlUtils.getElementText(elem, "nick");
        login = XmlUtils.getElementText(elem, "login");
        mail = XmlUtils.getElementText(elem, "mail");
        phone = XmlUtils.getElementText(elem, "phone");

        address = XmlUtils.getElementText(elem, "address");
        city = XmlUtils.getElementText(elem, "city");
        state = XmlUtils.getElementText(elem, "state");
        zip = XmlUtils.getElementText(elem, "zip");
        country = XmlUtils.getElementText(elem, "country");
    }
}
