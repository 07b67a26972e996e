package io.briletix.xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Content handler that forwards every event to the wrapped handler with the namespaces stripped:
 * elements lose their namespace URI and prefix, so a document binds whatever namespace it declares.
 * Attributes keep their names as written, so namespace declarations and prefixed attributes such as
 * xsi:schemaLocation pass through as plain attributes.
 */
public class NamespaceFilterHandler implements ContentHandler {
    private final ContentHandler _handler;

    public NamespaceFilterHandler(ContentHandler handler) {
        _handler = handler;
    }

    /**
     * Uses the local name, falling back to qName when the parser reports none, and then drops any
     * prefix. For example, "xsi:foo" becomes "foo"; a name without a colon gives indexOf -1 + 1 =
     * 0 and is kept whole.
     */
    private static String localName(String localName, String qName) {
        String name = localName == null || localName.isEmpty() ? qName : localName;
        return name.substring(name.indexOf(':') + 1);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        _handler.setDocumentLocator(locator);
    }

    @Override
    public void startDocument() throws SAXException {
        _handler.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        _handler.endDocument();
    }

    /**
     * No mapping is forwarded, because the elements passed on carry no namespace URI for a mapping
     * to refer to.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) {
        // Prefix mappings are dropped along with the namespaces.
    }

    @Override
    public void endPrefixMapping(String prefix) {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // Each attribute keeps its qName as both local and qualified name with an empty URI, so
        // "xsi:schemaLocation" passes on as that literal name.
        AttributesImpl plain = new AttributesImpl();
        for (int i = 0; i < atts.getLength(); i++) {
            plain.addAttribute("", atts.getQName(i), atts.getQName(i), atts.getType(i), atts.getValue(i));
        }
        String name = localName(localName, qName);
        _handler.startElement("", name, name, plain);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // End events are stripped the same way as start events, so each pair still matches in the
        // wrapped handler.
        String name = localName(localName, qName);
        _handler.endElement("", name, name);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        _handler.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        _handler.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        _handler.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        _handler.skippedEntity(name);
    }
}
