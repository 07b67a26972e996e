/*
 * Runs the OWASP dependency-check plugin's check goal from inside this goal when
 * briletix.owasp.active is true, then moves its HTML report into the project's docs/owasp folder
 * under a timestamped name. The plugin model and its base configuration come from the project's
 * own dependency-check-maven declaration, looked up first in pluginManagement and then in build
 * plugins. Fixed overrides, the NVD key and optional suppression files are layered on top. Errors
 * from the check itself are held until the report has been published, so a failing check still
 * leaves a report behind.
 */
package io.briletix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.lifecycle.LifecycleNotFoundException;
import org.apache.maven.lifecycle.LifecyclePhaseNotFoundException;
import org.apache.maven.lifecycle.internal.LifecycleExecutionPlanCalculator;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.InvalidPluginDescriptorException;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.MojoNotFoundException;
import org.apache.maven.plugin.PluginConfigurationException;
import org.apache.maven.plugin.PluginDescriptorParsingException;
import org.apache.maven.plugin.PluginManagerException;
import org.apache.maven.plugin.PluginNotFoundException;
import org.apache.maven.plugin.PluginResolutionException;
import org.apache.maven.plugin.prefix.NoPluginFoundForPrefixException;
import org.apache.maven.plugin.version.PluginVersionResolutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;

@Mojo(name = "verify-owasp", defaultPhase = LifecyclePhase.VERIFY, threadSafe = true)
public class OWASPMojo extends AbstractMojo {

  /**
   * Local time to the second, used in the report file name.
   */
  private final static DateTimeFormatter FORMAT_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");

  @Parameter(property = "briletix.owasp.active", defaultValue = "false")
  private Boolean active;

  @Parameter(property = "briletix.owasp.fail.on.any.vulnerability", defaultValue = "false")
  private Boolean failOnAnyVulnerability;

  @Parameter(property = "briletix.owasp.use.suppression.file.framework", defaultValue = "false")
  private Boolean useSuppressionFileFramework;

  @Parameter(property = "briletix.owasp.use.suppression.file.local", defaultValue = "false")
  private Boolean useSuppressionFileLocal;

  @Parameter(property = "briletix.owasp.nvdapikey")
  private String nvdApiKey;

  @Component
  private MavenProject mavenProject;

  @Component
  private MavenSession mavenSession;

  @Component
  private BuildPluginManager pluginManager;

  @Component
  private LifecycleExecutionPlanCalculator executionPlanCalculator;

  public void execute() throws MojoExecutionException, MojoFailureException {
    var log = getLog();

    // The default is false, so the goal does nothing unless the property is set.
    if (!active) {
      log.info("Briletix OWASP: Inactived!");
      return;
    }

    log.info("Briletix OWASP: Starting");

    // Precedence for the key: a JVM system property briletix.owasp.nvdapikey, then the NVDAPIKEY
    // environment variable, then the injected parameter; getDependencyCheckConfiguration reads the
    // result, so this must run first.
    nvdApiKey = System.getProperty(
        "briletix.owasp.nvdapikey",
        System.getenv("NVDAPIKEY") != null ? System.getenv("NVDAPIKEY") : nvdApiKey);
    
    // A blank key is neither logged nor sent; for a key abcdefgh the log shows ****efgh.
    if (nvdApiKey != null && !nvdApiKey.trim().isEmpty()) {
      log.info("Briletix OWASP: Using NVD API Key from IDE");
      // Mask every character except the last four
      log.info("Briletix OWASP: NVD API Key: " + nvdApiKey.replaceAll(".(?=.{4})", "*"));
    }
    
    // Taken before the check starts, so the report name carries the start time.
    var now = FORMAT_DATE.format(LocalDateTime.now());
    var compilePlugin = mavenProject.getPluginManagement().getPluginsAsMap().get("io.briletix:briletix-compile-plugin");

    // A compile plugin missing from pluginManagement fails the goal before anything is loaded.
    if (compilePlugin == null) {
      throw new MojoFailureException("Unable to find compile plugin in the project");
    }

    var plugin = getDependencyCheckPlugin();
    var configuration = getDependencyCheckConfiguration();

    // The local file is passed by its path in the project's base directory, so a module built
    // from a parent directory takes its own file.
    var localSuppressFile = Path.of( mavenProject.getBasedir().getAbsolutePath(), "owasp-suppression-file.xml");
    var existsLocalSuppressFile = Files.exists(localSuppressFile);

    // A suppressionFiles element is added only when at least one file applies; the local file is
    // quietly left out when it does not exist, and the framework file is listed first.
    if (useSuppressionFileFramework || (useSuppressionFileLocal && existsLocalSuppressFile)) {
      var suppressionFiles = new Xpp3Dom("suppressionFiles");

      if (useSuppressionFileFramework) {
        addChildValue(suppressionFiles, "suppressionFile", prepareFrameworkSuppressionFile().toString());
      }

      if (useSuppressionFileLocal && existsLocalSuppressFile) {
        addChildValue(suppressionFiles, "suppressionFile", localSuppressFile.toString());
      }

      configuration.addChild(suppressionFiles);
    }

    // Check failures are held here, not thrown, so the report is still published; e.g. with
    // failBuildOnAnyVulnerability a vulnerable dependency fails the check, yet the report is moved
    // to docs/owasp before that failure is rethrown.
    MojoExecutionException mojoExecutionException = null;
    MojoFailureException mojoFailureException = null;

    try {
      var checkMojoPlugin = pluginManager.loadPlugin(plugin,
          mavenProject.getRemotePluginRepositories(),
          mavenSession.getRepositorySession());

      var checkMojoExecution = new MojoExecution(checkMojoPlugin.getMojo("check"), configuration);
      executionPlanCalculator.setupMojoExecution(mavenSession, mavenProject, checkMojoExecution);
      pluginManager.executeMojo(mavenSession, checkMojoExecution);
    } catch (MojoExecutionException e) {
      mojoExecutionException = e;
    } catch (MojoFailureException e) {
      mojoFailureException = e;
    } catch (PluginNotFoundException | PluginResolutionException | PluginDescriptorParsingException | InvalidPluginDescriptorException |
             MojoNotFoundException | NoPluginFoundForPrefixException | LifecyclePhaseNotFoundException |
             LifecycleNotFoundException | PluginVersionResolutionException | PluginConfigurationException |
             PluginManagerException e) {
      // Errors in resolving, loading or setting up the plugin abort at once, before any report is
      // published.
      throw new MojoFailureException("Error running Briletix OWASP", e);
    }

    // If publishing fails, its IOException is attached as suppressed to a held check exception,
    // which is thrown instead; only with nothing held does the publishing error itself fail the
    // build.
    try {
      publishReport(now);
    } catch (IOException e) {
      if (mojoExecutionException != null) {
        mojoExecutionException.addSuppressed(e);
        throw mojoExecutionException;
      }

      if (mojoFailureException != null) {
        mojoFailureException.addSuppressed(e);
        throw mojoFailureException;
      }

      throw new MojoFailureException("Error publishing Briletix OWASP report", e);
    }

    if (mojoExecutionException != null) {
      throw mojoExecutionException;
    }

    if (mojoFailureException != null) {
      throw mojoFailureException;
    }

    log.info("Briletix OWASP: Finished!");
  }

  private static void addChildValue(Xpp3Dom parent, String name, String value) {
    var child = new Xpp3Dom(name);
    child.setValue(value);

    parent.addChild(child);
  }

  /**
   * Builds a fresh Plugin from the declared coordinates, inherited flag, extensions flag and a new
   * list of the declared dependencies; configuration reaches the check through the MojoExecution
   * instead.
   */
  private Plugin getDependencyCheckPlugin() throws MojoFailureException {
    var managedPlugin = getConfiguredDependencyCheckPlugin();

    if (managedPlugin == null) {
      throw new MojoFailureException("Unable to find dependency-check-maven plugin in the project");
    }

    var plugin = new Plugin();
    plugin.setGroupId(managedPlugin.getGroupId());
    plugin.setArtifactId(managedPlugin.getArtifactId());
    plugin.setVersion(managedPlugin.getVersion());
    plugin.setInherited(managedPlugin.getInherited());
    plugin.setExtensions(managedPlugin.isExtensions());
    plugin.setDependencies(new ArrayList<>(managedPlugin.getDependencies()));

    return plugin;
  }

  private Xpp3Dom getDependencyCheckConfiguration() {
    var overrideConfiguration = new Xpp3Dom("configuration");
    // These four analyzer settings are forced whatever the project declares.
    addChildValue(overrideConfiguration, "assemblyAnalyzerEnabled", "false");
    addChildValue(overrideConfiguration, "centralAnalyzerUseCache", "false");
    addChildValue(overrideConfiguration, "nodeAuditAnalyzerUseCache", "false");
    addChildValue(overrideConfiguration, "ossindexAnalyzerUseCache", "false");

    if (failOnAnyVulnerability) {
      addChildValue(overrideConfiguration, "failBuildOnAnyVulnerability", "true");
    }

    if (nvdApiKey != null && !nvdApiKey.trim().isEmpty()) {
      addChildValue(overrideConfiguration, "nvdApiKey", nvdApiKey);
    }
    
    // execute returns early when inactive, so on this path skip=false is always set, overriding a
    // skip=true in the project's declaration.
    if (active) {
      addChildValue(overrideConfiguration, "skip", "false");
    }
    
    var managedPlugin = getConfiguredDependencyCheckPlugin();
    if (managedPlugin != null && managedPlugin.getConfiguration() instanceof Xpp3Dom managedConfiguration) {
      // mergeXpp3Dom treats its first argument as dominant, so same-named children from the
      // overrides win; the declared configuration is merged as a copy, leaving the project model
      // unmodified.
      return Xpp3Dom.mergeXpp3Dom(overrideConfiguration, new Xpp3Dom(managedConfiguration));
    }

    return overrideConfiguration;
  }

  /**
   * pluginManagement is checked first and the build's plugins only when it has no entry; null
   * means neither declares dependency-check-maven.
   */
  private Plugin getConfiguredDependencyCheckPlugin() {
    if (mavenProject.getPluginManagement() != null) {
      var managedPlugin = mavenProject.getPluginManagement()
          .getPluginsAsMap()
          .get("org.owasp:dependency-check-maven");

      if (managedPlugin != null) {
        return managedPlugin;
      }
    }

    if (mavenProject.getBuild() != null) {
      return mavenProject.getBuild()
          .getPluginsAsMap()
          .get("org.owasp:dependency-check-maven");
    }

    return null;
  }

  /**
   * Copies the suppression file bundled on the plugin's classpath into the build directory so the
   * check receives a file path; REPLACE_EXISTING refreshes a copy left by an earlier build.
   */
  private Path prepareFrameworkSuppressionFile() throws MojoFailureException {
    var targetPath = Path.of(mavenProject.getBuild().getDirectory(), "briletix-owasp-suppression-file.xml");

    try {
      Files.createDirectories(targetPath.getParent());

      try (var stream = OWASPMojo.class.getResourceAsStream("/briletix-owasp-suppression-file.xml")) {
        // This exception is not an IOException, so it passes the catch below unchanged.
        if (stream == null) {
          throw new MojoFailureException("Unable to find framework OWASP suppression file");
        }

        Files.copy(stream, targetPath, StandardCopyOption.REPLACE_EXISTING);
      }

      return targetPath;
    } catch (IOException e) {
      throw new MojoFailureException("Unable to prepare framework OWASP suppression file", e);
    }
  }

  /**
   * Expects the check to have written dependency-check-report.html into the build directory; when
   * it is absent, nothing is moved and no error is raised.
   */
  private void publishReport(String now) throws IOException {
    var reportFile = Path.of(mavenProject.getBuild().getDirectory(), "dependency-check-report.html");

    if (!Files.exists(reportFile)) {
      return;
    }

    var docDir = Path.of(mavenProject.getBasedir().getAbsolutePath(), "docs", "owasp");
    Files.createDirectories(docDir);

    // Files.move without options throws if the target name already exists; the timestamp keeps
    // names apart for runs started in different seconds.
    Files.move(reportFile, Path.of(docDir.toString(), "dependency-check-report-" + now + ".html"));
  }
}
