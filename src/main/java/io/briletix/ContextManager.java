package io.briletix;

import io.briletix.xml.Parameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Holds a Tomcat context.xml: a &lt;Context&gt; whose children are Parameter, Resource,
 * Environment and similar entries, each of which may belong to a profile.
 */
public class ContextManager {
  /**
   * The parsed document is edited in place by every method and written out as a whole by saveTo.
   */
  private final Document document;

  public ContextManager(InputStream in) throws IOException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      document = factory.newDocumentBuilder().parse(in);
    } catch (SAXException | ParserConfigurationException e) {
      // Parse and parser-setup failures both surface as IOException, so callers handle a single
      // error type.
      throw new IOException("Could not parse context.xml", e);
    }
  }

  /**
   * Only direct element children of the root are returned; whitespace, comments and nested
   * elements are skipped. The list is a copy, so callers may remove entries while looping over it.
   */
  private List<Element> getEntries() {
    List<Element> entries = new ArrayList<>();
    for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        entries.add((Element) node);
      }
    }
    return entries;
  }

  /**
   * When several Parameters share a name, the first in document order is returned.
   */
  private Element getParameter(String name) {
    for (Element entry : getEntries()) {
      if (entry.getTagName().equals("Parameter") && entry.getAttribute("name").equals(name)) {
        return entry;
      }
    }
    return null;
  }

  private void remove(Element entry) {
    // The indentation before the entry goes with it, so no blank line is left behind.
    Node previous = entry.getPreviousSibling();
    if (previous != null && previous.getNodeType() == Node.TEXT_NODE && previous.getTextContent().isBlank()) {
      previous.getParentNode().removeChild(previous);
    }
    entry.getParentNode().removeChild(entry);
  }

  public String getParameterValue(String name) {
    Element parameter = getParameter(name);
    return parameter == null ? null : parameter.getAttribute("value");
  }

  /**
   * The lookup uses name, but the new element takes parameter.getName(), so a differing name
   * renames the entry. A new entry is appended after the last child with no indentation before it.
   */
  public void createOrReplaceParameter(Parameter parameter, String name) {
    Element element = document.createElement("Parameter");
    element.setAttribute("name", parameter.getName());
    element.setAttribute("value", parameter.getValue());

    Element old = getParameter(name);
    if (old != null) {
      // Replacing in place keeps the entry's position and the whitespace around it.
      old.getParentNode().replaceChild(element, old);
    } else {
      document.getDocumentElement().appendChild(element);
    }
  }

  /**
   * Entries of other profiles are removed; entries of this profile become plain entries.
   */
  public void updateProfile(String profile) {
    for (Element entry : getEntries()) {
      if (entry.hasAttribute("profile")) {
        if (entry.getAttribute("profile").equals(profile)) {
          entry.removeAttribute("profile");
        } else {
          remove(entry);
        }
      }
    }
  }

  /**
   * Among entries with the same element name and name attribute only the last one stays; entries
   * that still name a profile are only compared with entries of the same profile.
   */
  public void cleanDuplicated() {
    List<Element> entries = getEntries();
    Set<String> seen = new HashSet<>();
    // Walking from the end adds the last occurrence to seen first, so that one is kept. The key
    // joins tag, name and profile; with no profile attribute that part is empty, so plain entries
    // only meet plain entries. For example, the second of two Environment name="mode" entries
    // stays.
    for (int i = entries.size() - 1; i >= 0; i--) {
      Element entry = entries.get(i);
      // Entries without a name attribute are never removed.
      if (entry.hasAttribute("name") && !seen.add(entry.getTagName() + "\n" + entry.getAttribute("name") + "\n" + entry.getAttribute("profile"))) {
        remove(entry);
      }
    }
  }

  public void cleanDatasources() {
    for (Element entry : getEntries()) {
      // Only Resources whose type is exactly javax.sql.DataSource are removed.
      if (entry.getTagName().equals("Resource") && entry.getAttribute("type").equals("javax.sql.DataSource")) {
        remove(entry);
      }
    }
  }

  public void saveTo(Path path) throws Exception {
    // No indenting is requested, so the layout comes from the whitespace text nodes that were read
    // in.
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    // An existing file is overwritten.
    try (OutputStream out = Files.newOutputStream(path)) {
      transformer.transform(new DOMSource(document), new StreamResult(out));
    }
  }
}
