/*
 * Removes populate.json files from WEB-INF/classes, both inside the packaged WAR (opened as a zip
 * file system) and in the exploded folder when it exists. It does this only when `populate` is
 * false; with the default true, `execute` returns at once. The two locations are processed in
 * separate try blocks, and a failure in either is rethrown as a `MojoExecutionException`.
 */
package io.briletix;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.stream.Stream;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(name = "process-populate-json", defaultPhase = LifecyclePhase.PACKAGE)
public class ProcessPopulateJsonMojo extends AbstractGenerateFiles {

  @Parameter(property = "project", required = true, readonly = true)
  protected MavenProject project;

  /**
   * Unboxed in `execute`, so a null value would fail there.
   */
  @Parameter(property = "briletix.populate", defaultValue = "true")
  protected Boolean populate;

  @SuppressWarnings("unlikely-arg-type")
  public void execute() throws MojoExecutionException, MojoFailureException {
    // populate.json files are stripped only when population is disabled
    if (populate) return;

    File targetFolder = new File(getMavenProject().getBuild().getDirectory());
    File warFile = new File(targetFolder, getMavenProject().getBuild().getFinalName() + ".war");
    File explodedFolder = new File(targetFolder, getMavenProject().getBuild().getFinalName());

    try {
      URI zipURI = new URI("jar", warFile.toURI().toString(), null);
      HashMap<String, String> zipProperties = new HashMap<>();
      zipProperties.put("create", "false");

      try (FileSystem zipFS = FileSystems.newFileSystem(zipURI, zipProperties)) {
        // Inside the zip file system this root must exist, or `Files.find` throws and the goal
        // fails.
        Path root = zipFS.getPath("WEB-INF/classes/");
        handlePopulate(root);
      }
    } catch (Throwable e) {
      throw new MojoExecutionException(e.getMessage(), e);
    }

    try {
      if (explodedFolder.exists()) {
        Path root = new File(explodedFolder, "WEB-INF/classes/").toPath();
        handlePopulate(root);
      }
    } catch (Throwable e) {
      throw new MojoExecutionException(e.getMessage(), e);
    }
  }

  private void handlePopulate(Path root) throws IOException {
    // Searches at any depth and matches on the end of the full path string. For example,
    // "WEB-INF/classes/db/populate.json" matches, and so does any file name ending in
    // "populate.json".
    try (Stream<Path> found = Files.find(
      root,
      Integer.MAX_VALUE,
      (filePath, fileAttr) -> fileAttr.isRegularFile() && filePath.toString().endsWith("populate.json")
    )) {
      // A failed delete is logged and the remaining matches are still removed.
      found.forEach(path -> {
        try {
          getLog().info("Removing " + path);
          Files.delete(path);
        } catch (IOException e) {
          getLog().error(e);
        }
      });
    }
  }
}
