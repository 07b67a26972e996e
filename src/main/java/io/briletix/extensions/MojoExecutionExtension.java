package io.briletix.extensions;

import org.codehaus.plexus.util.xml.Xpp3Dom;

/**
 * Static helpers used when building the configuration of a mojo executed from another mojo.
 */
public class MojoExecutionExtension {
    /**
     * Adds a child element with the given text to the parent and returns the parent, so calls can
     * be nested.
     */
    public static Xpp3Dom addChild(Xpp3Dom parent, String name, String value) {
        // The parent is returned, not the child, so chained calls add siblings rather than nesting
        // deeper.
        Xpp3Dom child = new Xpp3Dom(name);
        child.setValue(value);
        parent.addChild(child);
        return parent;
    }
}
