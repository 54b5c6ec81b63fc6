package lu.solronix.services.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Lecture d'un document XML avec le DOM du JDK.
 */
public final class XMLUtility {

    private XMLUtility() {
    }

    /**
     * @return le document lu, null si le contenu n'est pas un XML bien formé.
     * @throws IOException si le flux ne peut pas être lu.
     */
    public static Document xml2Dom(InputStream is) throws IOException {
        try {
            // A new default factory on each call, without namespace awareness, so tag names match
            // as written in the file.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        } catch(SAXException e) {
            // Content that is not well formed gives null, not an exception, so callers must test
            // for null; read errors still propagate as IOException.
            return null;
        } catch(ParserConfigurationException e) {
            return null;
        }
    }

    /**
     * @return le i-ème élément du document portant ce tag, null au-delà du dernier.
     */
    public static Element getElement(Document doc, String tag, int i) {
        // Searches the whole document in document order, not only the children of the root.
        return (Element)doc.getElementsByTagName(tag).item(i);
    }

    /**
     * @return le i-ème fils direct de l'élément portant ce tag, null s'il n'y en a pas.
     */
    public static Element getSubElement(Element element, String tag, int i) {
        int count = 0;
        // Only direct children are looked at; text and comment nodes are skipped and not counted.
        for(Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if(n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag)) {
                // The index is compared before incrementing, so i = 0 returns the first matching
                // child and i = 1 the second.
                if(count++ == i) {
                    return (Element)n;
                }
            }
        }
        return null;
    }

    /**
     * @return le premier fils direct de l'élément portant ce tag, null s'il n'y en a pas.
     */
    public static Element getSubElement(Element element, String tag) {
        return getSubElement(element, tag, 0);
    }

    /**
     * @return la valeur de l'attribut, "" s'il est absent.
     */
    public static String getAttributeValue(Node node, String name) {
        // The node must be an Element, otherwise the cast throws ClassCastException.
        return ((Element)node).getAttribute(name);
    }
}
