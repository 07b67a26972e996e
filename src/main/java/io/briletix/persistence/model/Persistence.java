/*
 * Maps the persistence root to a list of units plus a map of its remaining attributes. Each unit
 * maps to its name attribute, its remaining attributes, its other child elements as DOM nodes, and
 * a properties holder. When writing, JAXB puts a unit's kept elements before its properties, in
 * the order propOrder sets. Callers reach a unit's properties through getProperties, which creates
 * the holder on first use.
 */
package io.briletix.persistence.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * JAXB model of persistence.xml, bound without namespaces. Only the persistence units and their
 * properties are named; every other attribute and element is kept as it was read, so a saved file
 * is the same document with only the edited properties changed.
 */
@XmlRootElement(name = "persistence")
@XmlAccessorType(XmlAccessType.FIELD)
public class Persistence {

    @XmlElement(name = "persistence-unit")
    private List<PersistenceUnit> persistenceUnit = new ArrayList<>();

    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new LinkedHashMap<>();

    public List<PersistenceUnit> getPersistenceUnit() {
        return persistenceUnit;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(propOrder = {"otherElements", "properties"})
    public static class PersistenceUnit {

        @XmlAttribute
        private String name;

        @XmlAnyAttribute
        private Map<QName, String> otherAttributes = new LinkedHashMap<>();

        // Collects every child element that no other field binds, in document order, as raw DOM
        // elements.
        @XmlAnyElement
        private List<Element> otherElements = new ArrayList<>();

        // This field has no annotation, so with field access it binds to a child named properties.
        // While it stays null, JAXB writes no such element, so a unit that had no properties is
        // saved unchanged.
        private Properties properties;

        public String getName() {
            return name;
        }

        // Because the holder is created here, a unit read without a properties element gains one
        // on save once this has been called.
        public Properties getProperties() {
            if (properties == null) {
                properties = new Properties();
            }
            return properties;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Properties {

            private List<Property> property = new ArrayList<>();

            public List<Property> getProperty() {
                return property;
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            public static class Property {

                @XmlAttribute
                private String name;

                @XmlAttribute
                private String value;

                public String getName() {
                    return name;
                }

                public void setName(String name) {
                    this.name = name;
                }

                public String getValue() {
                    return value;
                }

                public void setValue(String value) {
                    this.value = value;
                }
            }
        }
    }
}
