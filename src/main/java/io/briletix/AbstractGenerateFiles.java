/*
 * Writes generated text files into a project's web and mobile front-end source folders and into
 * its build output, serving as the base for Maven goals. Plugin parameters, bound from project
 * properties, decide which layers are written (getLayer, hasLayerWeb, hasLayerMobile) and where
 * they go. createFileForWeb and createFileForMobile pick a destination mode and then call save,
 * which creates parent folders and writes the content as UTF-8. getWebFile and getMobileFile
 * compute the same build-side paths those methods write, so subclasses can find the output without
 * writing anything.
 */
package io.briletix;

import io.briletix.extensions.GenerateFilesExtensions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

public abstract class AbstractGenerateFiles extends AbstractMojo {
  public static String STATIC_OUTPUT_FOLDER = "/generated-resources/briletix/static";

  @Parameter(property = "project", required = true, readonly = true)
  private MavenProject mavenProject;

  @Parameter(defaultValue = "${session}", readonly = true)
  private MavenSession session;

  @Parameter(property = "briletix.forStatic", readonly = true, defaultValue = "false")
  private Boolean forStatic;

  @Parameter(defaultValue = "${project.build.directory}")
  private File target;

  @Parameter(property = "briletix.liveupdate", defaultValue = "false")
  protected Boolean liveUpdate;

  @Parameter(property = "briletix.layer", required = false, defaultValue = "all")
  private String layer;

  @Parameter(property = "briletix.mobileapp", defaultValue = "false")
  private Boolean mobileApp;

  @Parameter(property = "briletix.serveDirect", defaultValue = "false")
  private Boolean serveDirect;

  @Parameter(property = "briletix.ide", defaultValue = "false")
  private Boolean briletix;

  @Parameter(property = "briletix.dialog", defaultValue = "false")
  private Boolean dialog;

  public MavenProject getMavenProject() {
    return mavenProject;
  }

  public File getTarget() {
    return target;
  }

  public void setTarget(File target) {
    this.target = target;
  }

  public String getLayer() {
    // The briletix.layer system property wins over the Maven parameter, and storing it back means
    // later calls use it as their default too.
    layer = System.getProperty("briletix.layer", layer);

    return layer;
  }

  public boolean isMobileApp() {
    return mobileApp;
  }

  public boolean isServeDirect() {
    return serveDirect;
  }

  public boolean isDialog() {
    return dialog;
  }

  public boolean isBriletixIDE() {
    return briletix;
  }

  public File getServeDirectFolder() {
    return new File(getTarget(), "tomcat");
  }

  public File getExplodedFolder() {
    // For static builds this is the target directory itself, since the child name is empty;
    // otherwise it is target/<finalName>, so finalName "app" gives target/app.
    return new File(getTarget(), this.getForStatic() ? "" : getMavenProject().getBuild().getFinalName());
  }

  public String getMobileDestinationFolder() {
    return isServeDirect() ? "mobileapp" + File.separator + "www" : "mobileapp";
  }

  public File getProjectMain() {
    return new File(getMavenProject().getBasedir(), "src/main");
  }

  public File getWebProject() {
    return new File(getProjectMain(), "webapp");
  }

  public File getMobileProject() {
    return new File(getProjectMain(), "mobileapp/www");
  }

  public boolean hasLayerAll() {
    return "all".equalsIgnoreCase(getLayer());
  }

  public boolean hasLayerMobile() {
    // The mobile layer is on when the mobileApp flag is set or the layer is "all" or "mobile",
    // ignoring case.
    return isMobileApp() || hasLayerAll() || "mobile".equalsIgnoreCase(getLayer());
  }

  public boolean hasLayerWeb() {
    String layer = getLayer();
    // A blank layer counts as web, so an empty briletix.layer still produces web files.
    return hasLayerAll() || "web".equalsIgnoreCase(layer) || StringUtils.isBlank(layer);
  }

  public Boolean getLiveUpdate() {
    return liveUpdate;
  }

  public File getMetaInfDirectory() {
    // Falls back to src/META-INF whenever src/main/java/META-INF is missing, without checking that
    // the fallback exists.
    File metaInf = new File(getMavenProject().getBasedir(), "src/main/java/META-INF");
    if (!metaInf.exists()) {
      metaInf = new File(getMavenProject().getBasedir(), "src/META-INF");
    }
    return metaInf;
  }

  public void createFileForMobile(String content, String filename) throws IOException {
    // Nothing is written unless src/main/mobileapp/www exists and the mobile layer is selected.
    if (getMobileProject().exists() && hasLayerMobile()) {
      if (isServeDirect()) {
        // The filename is appended with no separator, so "/js/x.js" becomes
        // target/tomcat/mobileapp/www/js/x.js.
        save(getServeDirectFolder(), content, getMobileDestinationFolder() + filename);
      } else {
        // In IDE or dialog mode the source tree is left alone; otherwise the file goes into the
        // source folder and its absolute path is passed to the git-ignore helper.
        if(!isBriletixIDE() && !isDialog()){
          save(getMobileProject(), content, filename);
          String gitignoreEntry = new File(getMobileProject(),filename).getAbsolutePath();
          GenerateFilesExtensions.addToGitIgnore(getMavenProject(), gitignoreEntry);
        }

        // The build-side copy is made only for mobile-app or live-update builds.
        if (isMobileApp() || getLiveUpdate()) {
          save(getExplodedFolder(), content, getMobileDestinationFolder() + filename);
        }
      }
    }
  }

  public void createFileForWeb(String content, String filename) throws IOException {
    if (getWebProject().exists() && hasLayerWeb()) {
      if (isServeDirect()) {
        save(getServeDirectFolder(), content, "webapp" + filename);
      } else {
        if(!isBriletixIDE() && !isDialog()){
          save(getWebProject(), content, filename);
          String gitignoreEntry = new File(getWebProject(),filename).getAbsolutePath();
          GenerateFilesExtensions.addToGitIgnore(getMavenProject(), gitignoreEntry);
        }

        // Unlike the mobile case, web output is always copied into the exploded folder when not
        // serving directly.
        save(getExplodedFolder(), content, filename);
      }
    }
  }

  /**
   * Resolves the same build-side path createFileForMobile writes, without checking the layer or
   * whether the file exists.
   */
  public File getMobileFile(String filename) {
    if (isServeDirect()) {
      return new File(getServeDirectFolder(), getMobileDestinationFolder() + filename);
    }
    return new File(getExplodedFolder(), getMobileDestinationFolder() + filename);
  }

  public File getWebFile(String filename) {
    if (isServeDirect()) {
      return new File(getServeDirectFolder(), "webapp" + filename);
    }
    return new File(getExplodedFolder(), filename);
  }


  public Boolean getForStatic() {
    return this.forStatic;
  }

  private void save(File parentFolder, String contentFile, String filename) throws IOException {
    File file = new File(parentFolder, filename);
    // mkdirs creates any missing parent folders; FileUtils.write then replaces an existing file's
    // content.
    file.getParentFile().mkdirs();
    FileUtils.write(file, contentFile, StandardCharsets.UTF_8);
  }

}
