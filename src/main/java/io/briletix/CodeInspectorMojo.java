/*
 * Runs in the verify phase and fails the build when the project's .briletix-inspector.json reports
 * an ERROR-severity finding. Setting briletix.code.inspector.active to false skips the check, and
 * a missing file passes.
 */
package io.briletix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "verify-code-inspector", defaultPhase = LifecyclePhase.VERIFY, threadSafe = true)
public class CodeInspectorMojo extends AbstractGenerateFiles {

  @Parameter(property = "briletix.code.inspector.active", defaultValue = "true")
  private Boolean active;

  @Override
  public void execute() throws MojoExecutionException, MojoFailureException {

    Log log = getLog();

    // Only an explicit false disables the check; null counts as active.
    if (Boolean.FALSE.equals(active)) {
      log.info("Briletix Code Inspector: Inactived!");
      return;
    }

    log.info("Briletix Code Inspector: Actived!");

    Path codeInspectorFile = Paths.get(
      getMavenProject().getBasedir().getAbsolutePath(),
      ".briletix-inspector.json"
    );

    log.info("Briletix Code Inspector: File path: " + codeInspectorFile);

    if (Files.exists(codeInspectorFile)) {
      log.info("Briletix Code Inspector: File exists!");

      checkCodeErrors(codeInspectorFile);
    }
  }

  private void checkCodeErrors(Path codeInspectorFile) throws MojoExecutionException {
    try {
      String json = Files.readString(codeInspectorFile);
      
      // This is a plain substring test, so only the exact compact spelling matches; a value such
      // as "severity" : "ERROR" with spaces would not fail the build.
      if (json.contains("\"severity\":\"ERROR\"")) {
        throw new MojoExecutionException("Briletix Code Inspector: There are errors in the code!");
      }
    } catch (IOException e) {
      // A read failure is logged and the build is not failed.
      getLog().error("Briletix Code Inspector: Error reading file", e);
    }
  }

}
