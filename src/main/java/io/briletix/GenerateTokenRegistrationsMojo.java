/*
 * Renders tokenRegistration.properties from a FreeMarker template bundled with the plugin, using
 * the project's config/tokenRegistration.config as data, and then adds the output folder as a
 * project resource. Nothing happens when the config file is absent.
 */
package io.briletix;

import com.fasterxml.jackson.databind.ObjectMapper;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.maven.model.Resource;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(
    name = "generate-token-registrations",
    defaultPhase = LifecyclePhase.GENERATE_RESOURCES,
    threadSafe = true
)
public class GenerateTokenRegistrationsMojo extends AbstractMojo {

  @Parameter(property = "project", required = true, readonly = true)
  private MavenProject mavenProject;

  public void execute() throws MojoExecutionException, MojoFailureException {
    getLog().info("Token registration generation: Starting");

    var configPath = Paths.get(mavenProject.getBasedir().getAbsolutePath(), "config", "tokenRegistration.config");

    if (!Files.exists(configPath)) {
      getLog().info("Token registration generation: Skipping");
      return;
    }

    try {
      var configuration = new Configuration(Configuration.VERSION_2_3_30);
      configuration.setClassForTemplateLoading(getClass(), "/");
      // The template is resolved from the root of this class's classpath, so it comes from the
      // plugin's own resources.
      var template = configuration.getTemplate("templates/tokenRegistration.properties.ftl");

      var objectMapper = new ObjectMapper();
      var type = objectMapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class);
      // The config is read as JSON with a top-level object; its keys become the template's
      // variables.
      Map<String, Object> bundle = objectMapper.readValue(configPath.toFile(), type);

      // This directory is registered as the resource root, so the file under config/briletix keeps
      // that relative path in the build output.
      var resourcesPath = Path.of(mavenProject.getBuild().getDirectory(), "generated-resources", "token-registrations");
      var outputPath = Path.of(resourcesPath.toString(), "config", "briletix");

      if (!Files.exists(outputPath)) {
        Files.createDirectories(outputPath);
      }

      var propertiesPath = Path.of(outputPath.toString(), "tokenRegistration.properties");

      // Files.newOutputStream creates or truncates the file, and OutputStreamWriter without a
      // charset encodes with the platform default.
      try (var writer = new OutputStreamWriter(Files.newOutputStream(propertiesPath))) {
        template.process(bundle, writer);
      }

      var resource = new Resource();
      resource.setDirectory(resourcesPath.toString());

      // The resource is added only after the file is written, so the project's resource processing
      // copies config/briletix/tokenRegistration.properties into the build output.
      mavenProject.addResource(resource);
    } catch (IOException | TemplateException e) {
      // Read, template and write errors all fail the build; a missing config file only skips.
      throw new MojoFailureException("Token registration generation: Failure", e);
    }

    getLog().info("Token registration generation: Finished");
  }
}
