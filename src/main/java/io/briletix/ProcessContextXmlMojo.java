/*
 * Writes a processed copy of config/context.xml to META-INF/context.xml under the exploded folder
 * given by the base class. It then registers that folder as a project resource limited to
 * context.xml. `ContextManager` parses the source, optionally applies the profile both through
 * `updateProfile` and as an "app.profile" parameter, and removes duplicates. When `useContext` is
 * false it also drops datasources, and then saves the result. Nothing runs when `isBriletixIDE`
 * returns true.
 */
package io.briletix;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(name = "process-context-xml", defaultPhase = LifecyclePhase.GENERATE_RESOURCES)
public class ProcessContextXmlMojo extends AbstractGenerateFiles {

  @Parameter(property = "briletix.profile")
  protected String profile;

  /**
   * Unboxed in `handleContext`, so a null value would fail there.
   */
  @Parameter(property = "briletix.useContext", defaultValue = "true")
  protected Boolean useContext;

  @SuppressWarnings("unlikely-arg-type")
  public void execute() throws MojoExecutionException, MojoFailureException {
    // Nothing is done when running inside the Briletix IDE.
    if (isBriletixIDE()) return;

    MavenProject project = getMavenProject();
    File outputDirectory = getExplodedFolder();
    File contextFolder = new File(outputDirectory, "META-INF");
    File contextFile = new File(contextFolder, "context.xml");

    // Creating the folder first gives `saveTo` an existing parent directory.
    contextFolder.mkdirs();

    try {
      handleContext(contextFile.toPath());
    } catch (Exception e) {
      throw new MojoExecutionException(e.getMessage(), e);
    }

    Resource resource = new Resource();
    resource.setDirectory(outputDirectory.getPath());
    resource.addInclude("**" + File.separator + "context.xml");
    project.addResource(resource);
  }

  /**
   * Does nothing when config/context.xml is absent, so no target file is written.
   */
  private void handleContext(Path targetContext) throws Exception {
    Path sourceContext = getMavenProject().getBasedir().toPath().resolve("config").resolve("context.xml");

    if (Files.exists(sourceContext)) {
      if (targetContext != null) {
        ContextManager contextManager;

        try (InputStream in = Files.newInputStream(sourceContext)) {
          contextManager = new ContextManager(in);
        }

        if (StringUtils.isNotEmpty(profile)) {
          getLog().info("Setting profile " + profile);
          contextManager.updateProfile(profile);
          contextManager.createOrReplaceParameter(
            new io.briletix.xml.Parameter("app.profile", profile),
            "app.profile"
          );
        }

        getLog().info("Cleaning up context.xml");
        // Duplicates are cleaned after the profile parameter is set, whether or not a profile was
        // given.
        contextManager.cleanDuplicated();

        if (!useContext) {
          getLog().info("Cleaning up datasources");
          contextManager.cleanDatasources();
        }

        contextManager.saveTo(targetContext);
      }
    }
  }

}
