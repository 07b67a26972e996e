/*
 * Wraps a SAX parser's XMLReader and passes every call through to it, with one change: any content
 * handler set on it is wrapped in NamespaceFilterHandler before reaching the inner reader. It
 * serves as the SAX source for JAXB unmarshalling, so the unmarshaller's handler receives parse
 * events through that wrapper. The inner reader is built once in the constructor, with namespace
 * processing turned off and external entities and external DTD loading disabled.
 */
package io.briletix.xml;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * XML Reader to ignore namespaces
 */
public class NamespaceFilterXMLReader implements XMLReader {
    /**
     * Inner reader built in the constructor; every interface method forwards to it.
     */
    private XMLReader _reader;

    public NamespaceFilterXMLReader() throws SAXException, ParserConfigurationException {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // Without namespace processing, elements are reported under their qualified names as
        // written in the document.
        parserFactory.setNamespaceAware(false);
        // Do not resolve external entities or DTDs
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This is a Xerces feature name; a factory that does not recognize it throws from the
        // constructor.
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        _reader = parserFactory.newSAXParser().getXMLReader();
    }

    @Override
    public ContentHandler getContentHandler() {
        // Returns the wrapper installed by setContentHandler, not the handler originally passed
        // in.
        return _reader.getContentHandler();
    }

    @Override
    public DTDHandler getDTDHandler() {
        return _reader.getDTDHandler();
    }

    @Override
    public EntityResolver getEntityResolver() {
        return _reader.getEntityResolver();
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return _reader.getErrorHandler();
    }

    @Override
    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return _reader.getFeature(name);
    }

    @Override
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return _reader.getProperty(name);
    }

    @Override
    public void parse(InputSource input) throws IOException, SAXException {
        // Events from this parse reach the wrapped handler, so setContentHandler must be called
        // first.
        _reader.parse(input);
    }

    @Override
    public void parse(String systemId) throws IOException, SAXException {
        _reader.parse(systemId);
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        // Every call wraps again, replacing any previous wrapper on the inner reader.
        _reader.setContentHandler(new NamespaceFilterHandler(handler));
    }

    @Override
    public void setDTDHandler(DTDHandler handler) {
        _reader.setDTDHandler(handler);
    }

    @Override
    public void setEntityResolver(EntityResolver resolver) {
        _reader.setEntityResolver(resolver);
    }

    @Override
    public void setErrorHandler(ErrorHandler handler) {
        _reader.setErrorHandler(handler);
    }

    @Override
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        // Features set here act on the inner reader, so they can override the constructor's
        // settings.
        _reader.setFeature(name, value);
    }

    @Override
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        _reader.setProperty(name, value);
    }
}
