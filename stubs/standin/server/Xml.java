// Stand-in server part: XML helpers for the SOAP stand-ins (CRM 2011/4.0, token services). Parsing is
// namespace-unaware and matches elements by local name, so any prefix the client uses is accepted.
package standin.server;

import java.io.StringReader;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;
import org.xml.sax.*;

final class Xml {
    static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    static Element parse(String text) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try {
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
        } catch (SAXException e) {
            // Some clients put text such as file names in unescaped; accept a stray '&'.
            String mended = text.replaceAll("&(?!(?:amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);)", "&amp;");
            if (mended.equals(text)) throw e;
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(mended))).getDocumentElement();
        }
    }

    static String local(String name) {
        return name == null ? null : name.substring(name.indexOf(':') + 1);
    }

    static List<Element> children(Node n) {
        List<Element> l = new ArrayList<>();
        if (n == null) return l;
        NodeList nl = n.getChildNodes();
        for (int k = 0; k < nl.getLength(); k++) {
            if (nl.item(k) instanceof Element) l.add((Element) nl.item(k));
        }
        return l;
    }

    static List<Element> children(Node n, String localName) {
        List<Element> l = new ArrayList<>();
        for (Element e : children(n)) {
            // Names match ignoring case and namespace, so elements that a real SOAP service would
            // reject under XML's case-sensitive, namespaced names are accepted here.
            if (local(e.getNodeName()).equalsIgnoreCase(localName)) l.add(e);
        }
        return l;
    }

    static Element child(Node n, String localName) {
        List<Element> l = children(n, localName);
        return l.isEmpty() ? null : l.get(0);
    }

    /** First descendant with this local name, in document order. */
    static Element find(Node n, String localName) {
        for (Element e : children(n)) {
            if (local(e.getNodeName()).equalsIgnoreCase(localName)) return e;
            Element d = find(e, localName);
            if (d != null) return d;
        }
        return null;
    }

    /** All descendants with this local name, in document order. */
    static List<Element> findAll(Node n, String localName, List<Element> into) {
        for (Element e : children(n)) {
            if (local(e.getNodeName()).equalsIgnoreCase(localName)) into.add(e);
            findAll(e, localName, into);
        }
        return into;
    }

    static String text(Element e) {
        return e == null ? null : e.getTextContent();
    }

    /** Attribute by local name, e.g. "type" finds i:type or xsi:type. */
    static String attr(Element e, String localName) {
        if (e == null) return null;
        NamedNodeMap m = e.getAttributes();
        for (int k = 0; k < m.getLength(); k++) {
            String name = m.item(k).getNodeName();
            if (!name.startsWith("xmlns") && local(name).equals(localName)) return m.item(k).getNodeValue();
        }
        return null;
    }

    static boolean isNil(Element e) {
        return "true".equals(attr(e, "nil"));
    }

    /** The namespace URI of the envelope element (SOAP 1.1 or 1.2). */
    static String soapNs(Element root) {
        String name = root.getNodeName();
        int c = name.indexOf(':');
        String ns = root.getAttribute(c < 0 ? "xmlns" : "xmlns:" + name.substring(0, c));
        return SOAP11.equals(ns) ? SOAP11 : SOAP12;
    }

    static String esc(Object o) {
        if (o == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : o.toString().toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
