/*
 * Rewrites the generation type in persistence.xml under WEB-INF/classes/META-INF. It does this
 * both inside the packaged WAR, through a zip file system, and in the exploded folder when that
 * folder exists. When `generationType` is "auto" (the default), it returns at once and both copies
 * stay untouched. Each copy is read by `PersistenceManager`, given the configured generation type,
 * and saved back to the same path. Any failure is rethrown as a `MojoExecutionException`.
 */
package io.briletix;

import io.briletix.persistence.PersistenceManager;
import io.briletix.persistence.model.Persistence;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(name = "process-persistence-xml", defaultPhase = LifecyclePhase.PACKAGE)
public class ProcessPersistenceXmlMojo extends AbstractGenerateFiles {

  @Parameter(property = "project", required = true, readonly = true)
  protected MavenProject project;

  /**
   * Passed as given to `setGenerationType`; only "auto" is tested here.
   */
  @Parameter(property = "briletix.generationType", defaultValue = "auto")
  protected String generationType;

  @SuppressWarnings("unlikely-arg-type")
  public void execute() throws MojoExecutionException, MojoFailureException {
    if (generationType.equals("auto")) return;

    File targetFolder = new File(getMavenProject().getBuild().getDirectory());
    File warFile = new File(targetFolder, getMavenProject().getBuild().getFinalName() + ".war");
    File explodedFolder = new File(targetFolder, getMavenProject().getBuild().getFinalName());

    try {
      URI zipURI = new URI("jar", warFile.toURI().toString(), null);
      HashMap<String, String> zipProperties = new HashMap<>();
      zipProperties.put("create", "false");

      // Changes made through this file system are written into the WAR when it closes.
      try (FileSystem zipFS = FileSystems.newFileSystem(zipURI, zipProperties)) {
        Path persistencePath = zipFS.getPath("WEB-INF/classes/META-INF/persistence.xml");
        handleGenerationType(persistencePath);
      }

      // The exploded copy is handled separately, so that it matches the rewritten WAR.
      try {
        if (explodedFolder.exists()) {
          Path persistencePath = new File(explodedFolder, "WEB-INF/classes/META-INF/persistence.xml").toPath();
          handleGenerationType(persistencePath);
        }
      } catch (Throwable e) {
        throw new MojoExecutionException(e.getMessage(), e);
      }
    } catch (Throwable e) {
      throw new MojoExecutionException(e.getMessage(), e);
    }
  }

  /**
   * Skips silently when the file is missing, leaving that copy unchanged.
   */
  private void handleGenerationType(Path persistencePath) throws Exception {
    if (persistencePath != null) {
      if (Files.exists(persistencePath)) {
        PersistenceManager persistenceManager = new PersistenceManager();
        Persistence persistence;

        try (InputStream in = Files.newInputStream(persistencePath)) {
          persistence = persistenceManager.getPersistence(in);
        }

        getLog().info("Setting generationType to " + generationType);
        persistenceManager.setGenerationType(persistence, generationType);
        // Saves back to the same path it read from; for the WAR path, that write goes into the
        // archive.
        persistenceManager.saveAs(persistence, persistencePath);
      }
    }
  }
}
