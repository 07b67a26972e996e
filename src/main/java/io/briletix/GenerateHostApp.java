/*
 * Writes js/hostApp.js for mobile and web, setting window.hostApp to the server base URL. The URL
 * comes from the hostApp parameter or, when that is blank, from the scheme and host of
 * crn.config.tokenAuthUrl in config/context.xml, read through ContextManager. A non-blank host
 * also sets window.disableServerCookies; without one, mobile gets '../' and web gets an empty
 * string.
 */
package io.briletix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "generate-host-app", defaultPhase = LifecyclePhase.GENERATE_RESOURCES)
public class GenerateHostApp extends AbstractGenerateFiles {

  @Parameter(property = "briletix.hostApp")
  protected String hostApp;

  @Override
  public void execute() {
    if (getForStatic()) {
      setTarget(new File(this.getTarget().getAbsolutePath() + STATIC_OUTPUT_FOLDER));
    }

    boolean fromContext = false;
    boolean isHostAppBlank = StringUtils.isBlank(hostApp);

    if (isHostAppBlank) {
      // Only consulted when no hostApp parameter was given.
      Path contextPath =
          this.getMavenProject().getBasedir().toPath().resolve("config").resolve("context.xml");
      if (Files.exists(contextPath)) {
        ContextManager contextManager = null;
        try (InputStream in = Files.newInputStream(contextPath)) {
          contextManager = new ContextManager(in);
        } catch (IOException e) {
          this.getLog().error("Could not read context.xml file", e);
        }

        if (contextManager != null) {
          try {
            String tokenAuthUrl = contextManager.getParameterValue("crn.config.tokenAuthUrl");
            if (!StringUtils.isBlank(tokenAuthUrl)) {
              // Keeps only the scheme and host up to the first path slash; a value not starting
              // with http or https is kept whole.
              hostApp = tokenAuthUrl.replaceAll("^(http[s]?://[^/]+).*", "$1");
            }

            // fromContext is true when the context parameter gave a usable host.
            isHostAppBlank = StringUtils.isBlank(hostApp);
            fromContext = !isHostAppBlank;
          } catch (Exception e) {
            this.getLog().error(
                "Could not read crn.config.tokenAuthUrl parameter from context.xml file", e);
          }
        }
      }
    }

    // A trailing slash is appended when missing, so page code can concatenate paths directly.
    hostApp = isHostAppBlank ? hostApp : StringUtils.appendIfMissing(hostApp, "/");

    // Inside the IDE the goal proceeds only when the host came from context.xml; an explicit
    // parameter alone is not enough.
    if (isBriletixIDE() && !fromContext) {
      return;
    }

    this.getLog().info("Starting generate-host-app Goal");
    if (this.getMavenProject() != null) {
      try {
        String hostAppJsFile = "/js/hostApp.js";

        String hostAppJsContent = isHostAppBlank ? "window.hostApp = '../';"
            : "window.hostApp = '" + hostApp + "';" + "\n" + "window.disableServerCookies = true;";
        String hostWebContent = isHostAppBlank ? "window.hostApp = '';"
            : "window.hostApp = '" + hostApp + "';" + "\n" + "window.disableServerCookies = true;";

        this.createFileForMobile(hostAppJsContent, hostAppJsFile);
        this.createFileForWeb(hostWebContent, hostAppJsFile);
      } catch (IOException e) {
        this.getLog().error("Could not save hostApp.js file", e);
      }
      this.getLog().info("Goal generate-host-app finished");
    } else {
      this.getLog().error("Maven project was not found");
    }
  }
}
