/*
 * Wraps DOM creation, parsing, serialising and tag-name lookup. Many public methods only forward
 * to another: parseXml to parse, writeXml to write, addChild to addElement, setChildText to
 * addTextElement, getElement to findChild, getChildText and getElementText to getText, so a change
 * in behaviour belongs in the target method. Every text read goes through textOf, which turns both
 * a missing element and an element with no children into null. Saved documents live as the given
 * name plus ".xml" in the app's private files.
 */
package app.printer.details;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM helpers: child elements are looked up by tag name among direct children (findChild,
 * getElement, getText...) or among all descendants (findElement, findText).
 */
public class XmlUtils {

    /**
     * A new factory with default settings is made on each call, so nothing is shared between
     * callers.
     */
    public static Document newDocument() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    /**
     * The stream is closed here even when parsing throws, so callers must not use it afterwards.
     */
    public static Document parse(InputStream stream) throws IOException, ParserConfigurationException, SAXException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
        } finally {
            stream.close();
        }
    }

    public static Document parseXml(InputStream stream) throws IOException, ParserConfigurationException, SAXException {
        return parse(stream);
    }

    public static void write(Node node, OutputStream os) throws IOException, TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Only the encoding is set; other output properties keep the transformer's defaults.
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        transformer.transform(new DOMSource(node), new StreamResult(os));
        // Flushes but does not close; saveDocument closes its own stream, other callers close
        // theirs.
        os.flush();
    }

    public static void writeXml(Node node, OutputStream os) throws IOException, TransformerException {
        write(node, os);
    }

    /**
     * Reads a document saved by saveDocument under the same name in the app's files.
     */
    public static Document loadDocument(Context context, String name) throws Exception {
        // A name that was never saved makes openFileInput throw, and the exception reaches the
        // caller.
        return parse(context.openFileInput(name + ".xml"));
    }

    public static void saveDocument(Context context, Document doc, String name) throws Exception {
        // MODE_PRIVATE replaces an existing file of the same name rather than appending to it.
        OutputStream os = context.openFileOutput(name + ".xml", Context.MODE_PRIVATE);
        try {
            write(doc, os);
        } finally {
            os.close();
        }
    }

    public static Element addElement(Node parent, String name) {
        // A Document has no owner document, so it is used directly; this lets the root element be
        // added to a document from newDocument.
        Document doc = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
        Element element = doc.createElement(name);
        parent.appendChild(element);
        return element;
    }

    public static Element addChild(Node parent, String name) {
        return addElement(parent, name);
    }

    /**
     * A null value adds the element without text, which getText reads back as null.
     */
    public static Element addTextElement(Node parent, String name, String value) {
        Element element = addElement(parent, name);
        // An empty string still adds a text node, so getText reads it back as "" rather than null.
        if (value != null) {
            element.appendChild(element.getOwnerDocument().createTextNode(value));
        }
        return element;
    }

    public static Element setChildText(Node parent, String name, String value) {
        return addTextElement(parent, name, value);
    }

    /**
     * The first direct child element with this tag name, or null.
     */
    public static Element findChild(Node parent, String name) {
        if (parent == null) {
            return null;
        }
        // For a document the root element is tested first; if its name differs, the search goes on
        // among the root's children, so findChild(doc, "x") on <root><x/></root> returns x.
        if (parent.getNodeType() == Node.DOCUMENT_NODE) {
            parent = ((Document) parent).getDocumentElement();
            if (parent != null && name.equals(parent.getNodeName())) {
                return (Element) parent;
            }
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // getNodeName includes any prefix, so "p:x" only matches the name "p:x".
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    public static Element getElement(Node parent, String name) {
        return findChild(parent, name);
    }

    /**
     * The node itself when it has this tag name, else the first descendant element with it.
     */
    public static Element findElement(Node node, String name) {
        if (node == null) {
            return null;
        }
        if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
            return (Element) node;
        }
        // getElementsByTagName lists descendants in document order, so the first match found in a
        // depth-first walk is returned.
        NodeList list = node.getNodeType() == Node.DOCUMENT_NODE
                ? ((Document) node).getElementsByTagName(name) : ((Element) node).getElementsByTagName(name);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static String textOf(Element element) {
        // Only the first child is tested; getTextContent then joins the text of all descendants,
        // so <a><b>x</b>y</a> gives "xy" and <a><!--c--></a> gives "".
        if (element == null || element.getFirstChild() == null) {
            return null;
        }
        return element.getTextContent();
    }

    public static String getText(Element element) {
        return textOf(element);
    }

    /**
     * The text of the first direct child element with this tag name; null when it is missing or
     * empty.
     */
    public static String getText(Node parent, String name) {
        // Looks only at direct children, unlike findText, which searches all descendants.
        return textOf(findChild(parent, name));
    }

    public static String getChildText(Node parent, String name) {
        return getText(parent, name);
    }

    public static String getElementText(Node parent, String name) {
        return getText(parent, name);
    }

    public static String findText(Node node, String name) {
        return textOf(findElement(node, name));
    }
}
