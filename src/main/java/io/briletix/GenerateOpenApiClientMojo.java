/*
 * Generates Java client sources for each file in src/main/api-specs/openapi by running the OpenAPI
 * Generator Maven plugin's generate goal from code. execute reads the compile plugin's version
 * from plugin management and uses it for the generator's extra codegen dependency. It then loads
 * the generator plugin once and builds an XML configuration per spec, writing output to the build
 * directory's generated-sources folder under the spec's base name. Each spec is also parsed to
 * read an optional root namespace extension that sets package names. Each output's
 * src/main/resources folder is registered as a project resource.
 */
package io.briletix;

import io.swagger.parser.OpenAPIParser;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.core.models.ParseOptions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.lifecycle.internal.LifecycleExecutionPlanCalculator;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;

@Mojo(name = "generate-openapi-client", defaultPhase = LifecyclePhase.GENERATE_SOURCES, threadSafe = true)
public class GenerateOpenApiClientMojo extends AbstractMojo {

  @Component
  private MavenProject mavenProject;

  @Component
  private MavenSession mavenSession;

  @Component
  private BuildPluginManager pluginManager;

  @Component
  private LifecycleExecutionPlanCalculator executionPlanCalculator;

  /**
   * Appends one named child element holding the given text to a configuration tree.
   */
  private static void addChildValue(Xpp3Dom parent, String name, String value) {
    Xpp3Dom child = new Xpp3Dom(name);
    child.setValue(value);
    parent.addChild(child);
  }

  public void execute() throws MojoExecutionException, MojoFailureException {
    Log log = getLog();

    getLog().info("OpenAPI client generation: Starting");

    // Looked up by groupId:artifactId in plugin management only; a version declared only under
    // build plugins is not found, and the goal fails.
    Plugin compilePlugin = mavenProject.getPluginManagement().getPluginsAsMap()
        .get("io.briletix:briletix-compile-plugin");

    if (compilePlugin == null) {
      throw new MojoFailureException("Unable to find compile plugin in the project");
    }

    // Becomes the version of the codegen dependency, so the generator extension matches the
    // compile plugin's release.
    final String frameworkVersion = compilePlugin.getVersion();

    try {
      File basedir = mavenProject.getBasedir();
      var inputSpecPath = Path.of(basedir.getAbsolutePath(), "src", "main", "api-specs", "openapi");

      if (!Files.exists(inputSpecPath)) {
        log.info("Skipping OpenAPI client generation: spec directory not found");

        return;
      }

      List<Path> inputSpecFiles;
      // Files.list is shallow and takes every entry regardless of extension; try-with-resources
      // closes the directory stream.
      try (Stream<Path> inputSpecStream = Files.list(inputSpecPath)) {
        inputSpecFiles = inputSpecStream.collect(Collectors.toList());
      }

      if (inputSpecFiles.isEmpty()) {
        log.info("Skipping OpenAPI client generation: spec directory is empty");

        return;
      }

      Plugin generatorPlugin = new Plugin();
      generatorPlugin.setGroupId("org.openapitools");
      generatorPlugin.setArtifactId("openapi-generator-maven-plugin");
      generatorPlugin.setVersion("7.10.0");

      Dependency generatorPluginDependency = new Dependency();
      generatorPluginDependency.setGroupId("io.briletix");
      generatorPluginDependency.setArtifactId("briletix-openapi-generator");
      generatorPluginDependency.setVersion(frameworkVersion);
      generatorPlugin.setDependencies(
          List.of(generatorPluginDependency));

      // Load generate Mojo
      var generatorPluginDescriptor = pluginManager.loadPlugin(
          generatorPlugin,
          mavenProject.getRemotePluginRepositories(),
          mavenSession.getRepositorySession());
      var generatorMojoDescriptor = generatorPluginDescriptor.getMojo("generate");

      // configure and execute Mojo for each spec file
      var generatedSourcesPath = Paths.get(mavenProject.getBuild().getDirectory(), "generated-sources");
      for (var inputSpecFile : inputSpecFiles) {
        // setting up configuration
        Xpp3Dom configuration = new Xpp3Dom("configuration");

        // The output folder is named after the file's base name, so petstore.yaml writes to
        // generated-sources/petstore; two specs with the same base name share a folder.
        var executionId = FilenameUtils.getBaseName(inputSpecFile.toString());
        var output = generatedSourcesPath.resolve(executionId).toString();

        addChildValue(configuration, "inputSpec", inputSpecFile.toString());
        addChildValue(configuration, "output", output);
        addChildValue(configuration, "generatorName", "briletix.framework.openapi.codegen.CronapiJavaCodegen");
        addChildValue(configuration, "library", "webclient");
        addChildValue(configuration, "openApiNullable", Boolean.TRUE.toString());
        addChildValue(configuration, "skipValidateSpec", Boolean.TRUE.toString());

        var configOptions = new Xpp3Dom("configOptions");
        configuration.addChild(configOptions);
        OpenAPI openAPI = new OpenAPIParser()
            .readContents(Files.readString(inputSpecFile), List.of(), new ParseOptions()).getOpenAPI();
        var extensions = openAPI.getExtensions();
        // A missing extension map or key gives an empty namespace, leaving the package options to
        // the generator's defaults.
        var namespace = extensions == null ? "" : extensions.getOrDefault("x-briletix-namespace", "").toString();

        if (StringUtils.isNotEmpty(namespace)) {
          addChildValue(configuration, "invokerPackage", namespace);
          addChildValue(configuration, "apiPackage", namespace + ".api");
          addChildValue(configuration, "modelPackage", namespace + ".model");
          addChildValue(configOptions, "blockPackage", namespace + ".block");
        }

        // configOptions was attached to configuration earlier, so children added to it now are
        // still part of the configuration.
        addChildValue(configOptions, "useJakartaEe", "true");
        addChildValue(configuration, "modelNameSuffix", "Model");

        // prepare and run generator Mojo
        MojoExecution generatorMojoExecution = new MojoExecution(generatorMojoDescriptor, configuration);
        // Lets Maven complete this execution's configuration from the goal's descriptor before the
        // goal runs.
        executionPlanCalculator.setupMojoExecution(mavenSession, mavenProject, generatorMojoExecution);
        pluginManager.executeMojo(mavenSession, generatorMojoExecution);

        // Registers the generated resources folder so later resource processing in the build
        // includes it.
        Resource resource = new Resource();
        resource.setDirectory(Paths.get(output, "src", "main", "resources").toString());
        mavenProject.addResource(resource);
      }
    } catch (Throwable e) {
      // Any Throwable, including I/O errors and spec parse failures, is wrapped so the build fails
      // with one message.
      throw new MojoFailureException("Error running OpenAPI client generation", e);
    }
  }
}
