/*
 * Runs the CXF wsdl2java goal once for each entry in the project's src/main/api-specs/soap folder.
 * execute takes the framework version from the managed briletix-compile-plugin and builds a
 * cxf-codegen-plugin model whose one added dependency is briletix-soap-generator at that version.
 * It loads that plugin through the build plugin manager, then gives each spec file its own
 * configuration and output folder under generated-sources/cxf. A missing or empty spec folder ends
 * the goal with a log line instead of an error.
 */
package io.briletix;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.lifecycle.internal.LifecycleExecutionPlanCalculator;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;

@Mojo(
    name = "generate-soap-client",
    defaultPhase = LifecyclePhase.GENERATE_SOURCES,
    threadSafe = true
)
public class GenerateSoapClientMojo extends AbstractMojo {

  @Component
  private MavenProject mavenProject;

  @Component
  private MavenSession mavenSession;

  @Component
  private BuildPluginManager pluginManager;

  @Component
  private LifecycleExecutionPlanCalculator executionPlanCalculator;

  /**
   * Appends a leaf element <name>value</name> to parent; this builds the configuration tree that
   * each MojoExecution receives.
   */
  private static void addChildValue(Xpp3Dom parent, String name, String value) {
    var child = new Xpp3Dom(name);
    child.setValue(value);

    parent.addChild(child);
  }

  public void execute() throws MojoExecutionException, MojoFailureException {
    var log = getLog();

    getLog().info("SOAP client generation: Starting");

    // Plugin management is keyed by groupId:artifactId, so only a compile plugin declared under
    // pluginManagement is found; this check sits outside the try block, so its failure is not
    // rewrapped.
    var compilePlugin = mavenProject.getPluginManagement().getPluginsAsMap().get("io.briletix:briletix-compile-plugin");

    if (compilePlugin == null) {
      throw new MojoFailureException("Unable to find compile plugin in the project");
    }

    // The generator dependency below takes this same version.
    var frameworkVersion = compilePlugin.getVersion();

    try {
      var basedir = mavenProject.getBasedir();
      var inputSpecPath = Path.of(basedir.getAbsolutePath(), "src", "main", "api-specs", "soap");

      if (!Files.exists(inputSpecPath)) {
        log.info("Skipping SOAP client generation: spec directory not found");
        return;
      }

      List<Path> inputSpecFiles;

      // Files.list is not recursive and returns every direct entry, subfolders included, so each
      // entry is treated as one spec; try-with-resources closes the directory handle.
      try (var inputSpecStream = Files.list(inputSpecPath)) {
        inputSpecFiles = inputSpecStream.collect(Collectors.toList());
      }

      if (inputSpecFiles.isEmpty()) {
        log.info("Skipping SOAP client generation: spec directory is empty");
        return;
      }

      var generatorPlugin = new Plugin();
      generatorPlugin.setGroupId("org.apache.cxf");
      generatorPlugin.setArtifactId("cxf-codegen-plugin");
      generatorPlugin.setVersion("4.1.0");

      var generatorPluginDependency = new Dependency();
      generatorPluginDependency.setGroupId("io.briletix");
      generatorPluginDependency.setArtifactId("briletix-soap-generator");
      generatorPluginDependency.setVersion(frameworkVersion);

      generatorPlugin.setDependencies(List.of(generatorPluginDependency));

      var generatorPluginDescriptor = pluginManager.loadPlugin(
          generatorPlugin,
          mavenProject.getRemotePluginRepositories(),
          mavenSession.getRepositorySession()
      );

      var generatedSourcesPath = Paths.get(mavenProject.getBuild().getDirectory(), "generated-sources");

      for (var inputSpecFile : inputSpecFiles) {
        var configuration = new Xpp3Dom("configuration");

        // The base name drops the folder and the last extension, e.g. .../soap/orders.wsdl gives
        // orders and output target/generated-sources/cxf/orders when the build directory is
        // target; specs differing only in extension share one folder.
        var executionId = FilenameUtils.getBaseName(inputSpecFile.toString());
        var output = generatedSourcesPath.resolve("cxf").resolve(executionId).toString();

        addChildValue(configuration, "sourceRoot", output);

        var wsdlOptions = new Xpp3Dom("wsdlOptions");
        var wsdlOption = new Xpp3Dom("wsdlOption");

        addChildValue(wsdlOption, "frontEnd", "blockly");
        addChildValue(wsdlOption, "wsdl", inputSpecFile.toString());

        wsdlOptions.addChild(wsdlOption);
        configuration.addChild(wsdlOptions);

        var cxfExecution = new MojoExecution(generatorPluginDescriptor.getMojo("wsdl2java"), configuration);
        // Each execution is prepared for this session and project and then run synchronously, so
        // specs are generated one after another in the order Files.list returned them.
        executionPlanCalculator.setupMojoExecution(mavenSession, mavenProject, cxfExecution);
        pluginManager.executeMojo(mavenSession, cxfExecution);
      }
    } catch (Throwable e) {
      // Catching Throwable turns any error from listing, plugin loading or generation, unchecked
      // ones included, into a build failure that keeps the cause.
      throw new MojoFailureException("Error running SOAP client generation", e);
    }
  }
}
