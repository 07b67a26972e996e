/*
 * Tests PersistenceManager on a namespaced persistence.xml with two units, one with properties and
 * one empty. Setting a generation type writes the ddl-generation property into every unit while
 * the rest of the document survives a save. AUTO or an empty type changes nothing.
 */
package io.briletix.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.briletix.persistence.model.Persistence;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceManagerTest {
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<persistence xmlns=\"http://xmlns.jcp.org/xml/ns/persistence\" version=\"2.1\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:schemaLocation=\"http://xmlns.jcp.org/xml/ns/persistence persistence_2_1.xsd\">\n"
            + "  <persistence-unit name=\"app\" transaction-type=\"RESOURCE_LOCAL\">\n"
            + "    <provider>org.eclipse.persistence.jpa.PersistenceProvider</provider>\n"
            + "    <non-jta-data-source>jdbc/main</non-jta-data-source>\n"
            + "    <class>app.entity.User</class>\n"
            + "    <exclude-unlisted-classes>true</exclude-unlisted-classes>\n"
            + "    <properties>\n"
            + "      <property name=\"eclipselink.ddl-generation\" value=\"none\"/>\n"
            + "      <property name=\"eclipselink.logging.level\" value=\"FINE\"/>\n"
            + "    </properties>\n"
            + "  </persistence-unit>\n"
            + "  <persistence-unit name=\"reports\"/>\n"
            + "</persistence>\n";

    private final PersistenceManager manager = new PersistenceManager();

    private Persistence read(String xml) {
        return manager.getPersistence(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void setsGenerationTypeInEveryUnitAndKeepsTheRestOfTheDocument(@TempDir Path dir) throws Exception {
        Persistence persistence = read(XML);
        manager.setGenerationType(persistence, "drop-and-create-tables");
        Path file = dir.resolve("persistence.xml");
        manager.saveAs(persistence, file);
        String saved = Files.readString(file);

        // Every line from the root element on must reappear, trimmed, in the saved text, so root
        // attributes, namespace declarations and unit children come back as written. The
        // ddl-generation line is skipped because its value changes. The reports line is skipped
        // because that self-closed unit gains a properties child.
        for (String kept : XML.substring(XML.indexOf("<persistence ")).split("\n")) {
            if (!kept.contains("ddl-generation") && !kept.contains("reports")) {
                assertTrue(saved.contains(kept.trim()), kept);
            }
        }
        // Reading the saved file back checks the property in both units, including reports, which
        // had none before.
        Persistence again = read(saved);
        for (Persistence.PersistenceUnit unit : again.getPersistenceUnit()) {
            assertEquals("drop-and-create-tables", manager.getProperty(unit, "eclipselink.ddl-generation").getValue());
        }
        assertEquals(2, again.getPersistenceUnit().size());
    }

    @Test
    void autoOrEmptyTypeLeavesTheUnitsAlone() {
        Persistence persistence = read(XML);
        manager.setGenerationType(persistence, "AUTO");
        // Neither call may touch a unit: app keeps its original value and reports still has no
        // property, so getProperty returns null for it.
        manager.setGenerationType(persistence, "");

        assertEquals("none", manager.getProperty(manager.getPersistenceUnitByName(persistence, "app"), "eclipselink.ddl-generation").getValue());
        assertNull(manager.getProperty(manager.getPersistenceUnitByName(persistence, "reports"), "eclipselink.ddl-generation"));
        // An unknown unit name yields null rather than an error.
        assertNull(manager.getPersistenceUnitByName(persistence, "missing"));
    }
}
