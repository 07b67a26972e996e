/*
 * Reads a persistence.xml-style document into the JAXB Persistence model, finds units and
 * properties in it, sets the "eclipselink.ddl-generation" property, and writes the model back as
 * UTF-8 XML. Callers typically read with getPersistence, edit the returned model in place, then
 * call one of the saveAs overloads. The manager keeps no state of its own. Reading goes through
 * NamespaceFilterXMLReader, so the unmarshaller receives SAX events through that reader's wrapped
 * handler.
 */
package io.briletix.persistence;

import io.briletix.persistence.model.Persistence;
import io.briletix.xml.NamespaceFilterXMLReader;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PersistenceManager {

    /**
     * Get Persistence object from input stream
     *
     * @param stream InputStream to read from.
     * @return Persistence object created from InputStream
     */
    public Persistence getPersistence(InputStream stream) {
        try {
            // The SAXSource makes the unmarshaller parse with the custom reader instead of its
            // own; the unmarshaller installs its content handler on that reader, which wraps it.
            JAXBContext jaxbContext = JAXBContext.newInstance(Persistence.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            XMLReader reader = new NamespaceFilterXMLReader();
            InputSource is = new InputSource(stream);
            SAXSource ss = new SAXSource(reader, is);
            return (Persistence) unmarshaller.unmarshal(ss);
        } catch (Exception e) {
            // Parser setup errors, malformed XML and a failed cast all surface as one unchecked
            // exception carrying the cause.
            throw new RuntimeException(e);
        }
    }

    public Persistence.PersistenceUnit getPersistenceUnitByName(Persistence persistence, String name) {
        for (Persistence.PersistenceUnit pu : persistence.getPersistenceUnit()) {
            // Returns the first unit whose name equals name exactly (case-sensitive), or null when
            // none match.
            if (pu.getName().equals(name)) {
                return pu;
            }
        }
        return null;
    }

    // Add or Replace a property by key/value
    private void addProperty(Persistence.PersistenceUnit persistenceUnit, String key, String value) {
        // Reusing an existing entry keeps each key once in the list; the unit's properties element
        // must already exist.
        Persistence.PersistenceUnit.Properties.Property oldProperty = getProperty(persistenceUnit, key);

        if (oldProperty != null) {
            oldProperty.setValue(value);
        } else {
            Persistence.PersistenceUnit.Properties.Property property = new Persistence.PersistenceUnit.Properties.Property();
            property.setName(key);
            property.setValue(value);
            persistenceUnit.getProperties().getProperty().add(property);
        }
    }

    public Persistence.PersistenceUnit.Properties.Property getProperty(Persistence.PersistenceUnit persistenceUnit, String key) {
        // Linear scan returning the first exact, case-sensitive name match, or null.
        for (Persistence.PersistenceUnit.Properties.Property p : persistenceUnit.getProperties().getProperty()) {
            if (p.getName().equals(key)) {
                return p;
            }
        }
        return null;
    }

    public void setGenerationType(Persistence persistence, String type) {
        // Null, empty or "auto" in any letter case leaves every unit unchanged.
        if (StringUtils.isEmpty(type) || type.equalsIgnoreCase("auto"))
            return;
        for (Persistence.PersistenceUnit persistenceUnit : persistence.getPersistenceUnit()) {
            // Units whose property list is null are skipped, though getProperties() itself must be
            // non-null.
            if (persistenceUnit.getProperties().getProperty() != null) {
                boolean found = false;
                // The loop does not stop at a match, so every entry with this name is updated,
                // duplicates included.
                for (Persistence.PersistenceUnit.Properties.Property property : persistenceUnit.getProperties().getProperty()) {
                    if (property.getName().equals("eclipselink.ddl-generation")) {
                        property.setValue(type);
                        found = true;
                    }
                }

                // Example: with type "create-tables", a unit lacking the property gets one
                // appended; a unit that has it was already updated above.
                if (!found) {
                    Persistence.PersistenceUnit.Properties.Property property = new Persistence.PersistenceUnit.Properties.Property();
                    property.setName("eclipselink.ddl-generation");
                    property.setValue(type);
                    persistenceUnit.getProperties().getProperty().add(property);
                }
            }
        }
    }

    /**
     * Saves XML.
     */
    public void saveAs(Persistence persistence, File file) throws Exception {
        // Written in UTF-8, the encoding JAXB declares in the XML header.
        try (FileWriter xml = new FileWriter(file, StandardCharsets.UTF_8)) {
            // The writer replaces any existing content of the file.
            JAXB.marshal(persistence, xml);
        }
    }

    /**
     * With no open options, Files.newOutputStream creates the file or truncates an existing one
     * before the UTF-8 writer fills it.
     */
    public void saveAs(Persistence persistence, Path file) throws Exception {
        try (
                OutputStream out = Files.newOutputStream(file);
                OutputStreamWriter xml = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            JAXB.marshal(persistence, xml);
        }
    }
}
