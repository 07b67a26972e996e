/*
 * Edits an already packaged WAR in place, then repeats the same edits on the exploded build
 * folder. There are three steps: rewriting META-INF/context.xml, optionally setting the
 * persistence generation type, and optionally deleting populate.json files. Settings come from
 * Maven parameters, and briletix.* system properties read at the start of execute override them.
 * The WAR is opened as a zip file system, so changes are written back into the archive when it
 * closes.
 */
package io.briletix;

import io.briletix.persistence.PersistenceManager;
import io.briletix.persistence.model.Persistence;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Deprecated
@Mojo(name = "compile", defaultPhase = LifecyclePhase.PACKAGE)
public class BriletixCompileMojo extends AbstractMojo {
  @Component
  private MavenProject mavenProject;

  @Parameter(property = "populate", defaultValue = "true")
  private String populateParam;
  /**
   * Derived from populateParam in execute; only the exact string "true" turns it on.
   */
  private boolean populate;

  @Parameter(property = "profile", defaultValue = "")
  private String profile;

  @Parameter(property = "generationType", defaultValue = "auto")
  private String generationType;

  @Parameter(property = "useContext", defaultValue = "true")
  private String useContextParam;
  private boolean useContext;

  public void execute() throws MojoExecutionException {
    getLog().info("Starting Briletix Compile Plugin");

    // The comparison is case-sensitive, so a property value of "TRUE" leaves populate false.
    populate = System.getProperty("briletix.populate", this.populateParam).equals("true");
    profile = System.getProperty("briletix.profile", this.profile);
    generationType = System.getProperty("briletix.generationType", this.generationType);
    useContext = System.getProperty("briletix.useContext", this.useContextParam).equals("true");

    File targetFolder = new File(mavenProject.getBuild().getDirectory());
    File warFile = new File(targetFolder, mavenProject.getBuild().getFinalName() + ".war");
    File explodedFolder = new File(targetFolder, mavenProject.getBuild().getFinalName());

    try {
      // A jar: URI wrapping the WAR's file URI lets the zip file-system provider open the archive.
      URI zipURI = new URI("jar", warFile.toURI().toString(), null);

      Map<String, String> zipProperties = new HashMap<>();
      // With create set to false the WAR must already exist; otherwise opening fails and is
      // rethrown as MojoExecutionException.
      zipProperties.put("create", "false");

      // Closing the file system at the end of this block is what commits the edits into the WAR.
      try (FileSystem zipFS = FileSystems.newFileSystem(zipURI, zipProperties)) {
        Path context = zipFS.getPath("META-INF/context.xml");
        handleContext(context);
        
        // The value "auto" leaves persistence.xml untouched.
        if (!generationType.equals("auto")) {
          Path persistencePath = zipFS.getPath("WEB-INF/classes/META-INF/persistence.xml");
          handleGenerationType(persistencePath);
        }
        
        if (!populate) {
          Path root = zipFS.getPath("WEB-INF/classes/");
          handlePopulate(root);
        }
      }

    } catch (Throwable e) {
      throw new MojoExecutionException(e.getMessage(), e);
    }

    try {
      // The exploded folder is optional and is silently skipped when absent.
      if (explodedFolder.exists()) {
        Path context = new File(explodedFolder, "META-INF/context.xml").toPath();
        handleContext(context);
        
        if (!generationType.equals("auto")) {
          Path persistencePath = new File(explodedFolder, "WEB-INF/classes/META-INF/persistence.xml").toPath();
          handleGenerationType(persistencePath);
        }
        
        if (!populate) {
          Path root = new File(explodedFolder, "WEB-INF/classes/").toPath();
          handlePopulate(root);
        }
      }

    } catch (Throwable e) {
      throw new MojoExecutionException(e.getMessage(), e);
    }

  }

  private void handleContext(Path context) throws Exception {
    // A missing context.xml means no change at all.
    if (Files.exists(context) && context != null) {
      ContextManager contextManager;
      try (InputStream in = Files.newInputStream(context)) {
        contextManager = new ContextManager(in);
      }

      // The profile is applied both as the context profile and as an app.profile parameter that
      // replaces any existing one.
      if (StringUtils.isNotEmpty(profile)) {
        getLog().info("Setting profile " + this.profile);
        contextManager.updateProfile(profile);
        contextManager.createOrReplaceParameter(new io.briletix.xml.Parameter("app.profile", this.profile), "app.profile");
      }

      getLog().info("Cleaning up context.xml");
      contextManager.cleanDuplicated();

      if (!useContext) {
        getLog().info("Cleaning up datasources");
        contextManager.cleanDatasources();
      }

      // The result is saved over the same path, whether that lies inside the archive or on disk.
      contextManager.saveTo(context);
    }
  }

  private void handleGenerationType(Path persistencePath) throws Exception {
    // Reads the persistence descriptor, sets the generation type, and writes it back to the same
    // path.
    if (Files.exists(persistencePath)) {
      PersistenceManager persistenceManager = new PersistenceManager();
      Persistence persistence;
      try (InputStream in = Files.newInputStream(persistencePath)) {
        persistence = persistenceManager.getPersistence(in);
      }
      
      getLog().info("Setting generationType to " + this.generationType);
      persistenceManager.setGenerationType(persistence, this.generationType);
      persistenceManager.saveAs(persistence, persistencePath);
    }
  }

  private void handlePopulate(Path root) throws IOException {
    // The search walks to unlimited depth and matches any regular file whose path ends with
    // populate.json, so "my-populate.json" matches too.
    try (Stream<Path> found = Files.find(root, Integer.MAX_VALUE, (filePath, fileAttr) -> fileAttr.isRegularFile()
        && filePath.toString().endsWith("populate.json"))) {
      found.forEach(path -> {
          try {
            getLog().info("Removing " + path);
            Files.delete(path);
          } catch (IOException e) {
            // Deletion errors are only logged, so the remaining matches are still removed.
            getLog().error(e);
          }
        });
    }
  }
}
