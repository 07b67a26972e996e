/*
 * Runs npm install in the web and mobile front-end folders, or in either one, during
 * generate-resources by invoking the exec goal of exec-maven-plugin from code. The plugin
 * descriptor is loaded through BuildPluginManager, and one MojoExecution is built per folder with
 * its configuration given as a DOM. LifecycleExecutionPlanCalculator prepares each execution
 * before the plugin manager runs it. Nothing runs when the IDE or ignore flag is set, or when
 * neither folder has a package.json.
 */
package io.briletix;

import io.briletix.extensions.MojoExecutionExtension;

import java.io.File;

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
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugin.prefix.NoPluginFoundForPrefixException;
import org.apache.maven.plugin.version.PluginVersionResolutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;

@Mojo(name = "build-frontend", defaultPhase = LifecyclePhase.GENERATE_RESOURCES)
public class BuildFrontendMojo extends AbstractMojo {

  @Component
  private MavenProject mavenProject;

  @Component
  private MavenSession mavenSession;

  @Component
  private BuildPluginManager pluginManager;

  @Component
  private LifecycleExecutionPlanCalculator executionPlanCalculator;

  @Parameter(property = "briletix.ide", defaultValue = "false")
  private Boolean briletix;

  @Parameter(property = "briletix.ignore.build.frontend", defaultValue = "false")
  private Boolean ignoreBuildFrontend;

  @Override
  public void execute() throws MojoExecutionException, MojoFailureException {
    Log logger = this.getLog();

    // Boolean.TRUE.equals treats a null flag as false.
    if (Boolean.TRUE.equals(briletix) || Boolean.TRUE.equals(ignoreBuildFrontend)) {
      logger.info("Ignoring BuildFrontendMojo Execution");
      return;
    }

    // A package.json file decides whether each folder gets an install.
    boolean hasWebapp = new File(mavenProject.getBasedir(), "src/main/webapp/package.json").exists();
    boolean hasMobileapp = new File(mavenProject.getBasedir(), "src/main/mobileapp/www/package.json").exists();

    if (!hasMobileapp && !hasWebapp) {
      return;
    }

    logger.info("Installing node_modules...");

    // The plugin coordinates are fixed here and resolved through the project's remote plugin
    // repositories.
    Plugin frontendPlugin = new Plugin();
    frontendPlugin.setGroupId("org.codehaus.mojo");
    frontendPlugin.setArtifactId("exec-maven-plugin");
    frontendPlugin.setVersion("3.6.3");

    try {
      PluginDescriptor frontendPluginDescriptor = pluginManager.loadPlugin(frontendPlugin,
              mavenProject.getRemotePluginRepositories(), mavenSession.getRepositorySession());


      // Through nested addChild calls, the configuration names npm as the executable, the folder
      // as the working directory and install as the argument.
      MojoExecution npmInstallWebMojoExecution =
              new MojoExecution(frontendPluginDescriptor.getMojo("exec"),
                      MojoExecutionExtension.addChild(
                              MojoExecutionExtension.addChild(
                                      MojoExecutionExtension.addChild(new Xpp3Dom("configuration"), "executable","npm"),
                                      "workingDirectory", "src/main/webapp"
                              ),
                              "arguments", "install"
                      )
              );

      // Both executions are built up front, even when only one folder will use its execution.
      MojoExecution npmInstallMobileMojoExecution =
              new MojoExecution(frontendPluginDescriptor.getMojo("exec"),
                      MojoExecutionExtension.addChild(
                              MojoExecutionExtension.addChild(
                                      MojoExecutionExtension.addChild(new Xpp3Dom("configuration"), "executable","npm"),
                                      "workingDirectory", "src/main/mobileapp/www"
                              ),
                              "arguments", "install"
                      )
              );


      if(hasWebapp) {
        logger.info("Installing node_modules on src/main/webapp...");
        // Run npm install on webapp folder
        executionPlanCalculator.setupMojoExecution(mavenSession, mavenProject, npmInstallWebMojoExecution);
        pluginManager.executeMojo(mavenSession, npmInstallWebMojoExecution);
      }

      if(hasMobileapp) {
        logger.info("Installing node_modules on src/main/mobileapp/www...");
        // Run npm install on mobileapp folder
        executionPlanCalculator.setupMojoExecution(mavenSession, mavenProject, npmInstallMobileMojoExecution);
        pluginManager.executeMojo(mavenSession, npmInstallMobileMojoExecution);
      }

      logger.info("Front end built successfully!");
    } catch (PluginNotFoundException | PluginResolutionException | PluginDescriptorParsingException
            | InvalidPluginDescriptorException | LifecycleNotFoundException
            | NoPluginFoundForPrefixException | PluginVersionResolutionException
            | LifecyclePhaseNotFoundException | MojoNotFoundException
            | PluginConfigurationException | PluginManagerException e) {

      // Resolution and configuration failures are only logged, so the build goes on without
      // node_modules; MojoExecutionException and MojoFailureException from executeMojo are not
      // caught and propagate.
      logger.error("Unable to execute the frontend build plugin in the project", e);
    }
  }

}
