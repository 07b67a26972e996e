/*
 * Trims the packaged WAR in place and, on request, builds a Docker bundle around it. The WAR is
 * opened as a zip file system, and `artifactType` decides whether its server-side folders or
 * everything else at the root are removed. For "front-end-zip" the trimmed WAR is then renamed to
 * a .zip. When `dockerfile` is "true", optional certificate files are copied into the build
 * folder, and a FreeMarker data model is filled. A Dockerfile and two run scripts are rendered
 * from classpath templates and zipped with the artifact into a "-docker.zip". `cfg` and
 * `dataModel` are set inside `execute` before `processTemplate` reads them.
 */
package io.briletix;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(name = "process-artifact", defaultPhase = LifecyclePhase.PACKAGE)
public class ProcessArtifactMojo extends AbstractMojo {

  /**
   * Created only in the Docker branch, so it is null until `execute` reaches that branch.
   */
  private Configuration cfg;
  /**
   * Template variables in insertion order, rebuilt on each Docker run; the "privkey" and
   * "fullchain" keys are present only when those paths are given.
   */
  private LinkedHashMap<String, Object> dataModel;

  @Parameter(property = "project", required = true, readonly = true)
  protected MavenProject project;

  /**
   * The code compares this to "server", to "front-end-zip", and to any value starting with
   * "front-end"; the default "all" matches none of them, so the WAR is left as built.
   */
  @Parameter(property = "briletix.artifactType", defaultValue = "all")
  private String artifactType;

  @Parameter(property = "briletix.dockerfile", defaultValue = "false")
  private String dockerfile;

  @Parameter(property = "briletix.privkey")
  private String privkey;

  @Parameter(property = "briletix.fullChain")
  private String fullchain;

  /**
   * When "true", each source certificate is deleted after it has been copied into the build
   * folder.
   */
  @Parameter(property = "briletix.removeCertificate", defaultValue = "false")
  private String removeCertificate;

  @Parameter(property = "briletix.gzip", defaultValue = "on")
  private String gzip;

  @Parameter(property = "briletix.timezone", defaultValue = "America/Fortaleza")
  private String timezone;

  @Parameter(property = "briletix.hostApp", defaultValue = "")
  private String hostApp;

  @Parameter(property = "briletix.mem", defaultValue = "80")
  private String mem;


  public void execute() throws MojoExecutionException, MojoFailureException {
    // A blank or null value is kept as it is; otherwise a trailing slash is ensured, so "app"
    // becomes "app/" and "app/" is unchanged.
    hostApp = StringUtils.isBlank(hostApp) ? hostApp : StringUtils.appendIfMissing(hostApp, "/");
    File targetFolder = new File(project.getBuild().getDirectory());
    File warFile = new File(targetFolder, project.getBuild().getFinalName() + ".war");
    Path zipFile = targetFolder.toPath().resolve(project.getBuild().getFinalName() + ".zip");
    Path dockerZipFile = targetFolder.toPath().resolve(project.getBuild().getFinalName() + "-docker.zip");

    try {
      // Earlier outputs are removed first, since `Files.move` below throws if `zipFile` already
      // exists and a run without Docker must not leave a stale bundle.
      Files.deleteIfExists(zipFile);
      Files.deleteIfExists(dockerZipFile);

      // The "jar" URI lets the zip file-system provider open the WAR; "create" set to "false"
      // makes it fail on a missing WAR rather than create an empty one.
      URI zipURI = new URI("jar", warFile.toURI().toString(), null);
      HashMap<String, String> zipProperties = new HashMap<>();
      zipProperties.put("create", "false");

      // Closing this file system writes the deletions back into the WAR, so it must close before
      // the move below.
      try (FileSystem zipFS = FileSystems.newFileSystem(zipURI, zipProperties)) {
        handleArtifactType(zipFS);        
      }
      
      // After this move no .war file remains, which is why the Docker branch refers to `zipFile`
      // in this case.
      if (artifactType.equals("front-end-zip")) {
    	  Files.move(warFile.toPath(), zipFile);
      }

      if (dockerfile != null && dockerfile.equalsIgnoreCase("true")) {
        cfg = new Configuration();
        cfg.setDefaultEncoding("UTF-8");
        cfg.setOutputEncoding("UTF-8");

        File dockerFile = new File(targetFolder, "Dockerfile");
        File runSh = new File(targetFolder, "run.sh");
        File runBat = new File(targetFolder, "run.bat");
        File privkeyFile = new File(targetFolder, "privkey.pem");
        File fullChainFile = new File(targetFolder, "fullchain.pem");

        // Stale outputs are cleared because `Files.copy` throws when its target exists, and `zip`
        // packs whatever files are present.
        privkeyFile.delete();
        fullChainFile.delete();
        runSh.delete();
        runBat.delete();

        dataModel = new LinkedHashMap<>();

        if (StringUtils.isNotBlank(privkey)) {
          getLog().info("Creating privkey");
          dataModel.put("privkey", true);

          Files.copy(Path.of(privkey), privkeyFile.toPath());

          if (removeCertificate.equalsIgnoreCase("true")) {
            Files.deleteIfExists(Path.of(privkey));
          }
        }

        if (StringUtils.isNotBlank(fullchain)) {
          getLog().info("Creating fullchain");
          dataModel.put("fullchain", true);

          Files.copy(Path.of(fullchain), fullChainFile.toPath());

          if (removeCertificate.equalsIgnoreCase("true")) {
            Files.deleteIfExists(Path.of(fullchain));
          }
        }

        dataModel.put("gzip", gzip);
        dataModel.put("timezone", timezone);
        dataModel.put("mem", mem);
        // SSL is keyed only on `fullchain`; a `privkey` given alone leaves it false.
        dataModel.put("isSSL", StringUtils.isNotEmpty(fullchain));
        dataModel.put("version", "2.0.0");
        dataModel.put("hostApp", StringUtils.defaultString(hostApp, ""));
        // Passed as the string "true" or "false" rather than a boolean.
        dataModel.put("isZip", String.valueOf(artifactType.equals("front-end-zip")));
        dataModel.put("artifactVersion", this.project.getArtifact().getBaseVersion());
        dataModel.put("artifact", this.project.getArtifact().getArtifactId());

        // The "war" name given to the templates matches the file that is actually added to the
        // bundle below.
        if (artifactType.equals("front-end-zip")) {
          dataModel.put("war", zipFile.getFileName().toString());
        } else {
          dataModel.put("war", warFile.getName());
        }

        processTemplate("Dockerfile.ftl", dockerFile);
        processTemplate("run.sh.ftl", runSh);
        processTemplate("run.bat.ftl", runBat);

        getLog().info("Creating " + dockerZipFile);
        LinkedList<File> zipList = new LinkedList<>();
        zipList.add(dockerFile);

        if (artifactType.equals("front-end-zip")) {
          zipList.add(zipFile.toFile());
        } else {
          zipList.add(warFile);
        }

        // The certificates are always listed; `zip` skips them when they were not copied.
        zipList.add(privkeyFile);
        zipList.add(fullChainFile);
        zipList.add(runSh);
        zipList.add(runBat);

        zip(zipList, dockerZipFile.toFile());
      }
    } catch (Throwable e) {
      throw new MojoExecutionException(e.getMessage(), e);
    }
  }

  /**
   * Loads the named template from the classpath as UTF-8 and renders `dataModel` with `cfg` into
   * `outputFile`, overwriting it; both fields must already be set.
   */
  private void processTemplate(String name, File outputFile) throws IOException, TemplateException {
    try(InputStream stream = ProcessArtifactMojo.class.getClassLoader().getResourceAsStream(name);
        InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {

      Template template = new Template("expression", reader, cfg);
      try(FileWriter writer = new FileWriter(outputFile, StandardCharsets.UTF_8)) {
        template.process(dataModel, writer);
      }
    }
  }

  /**
   * Each existing file becomes one entry named by its file name alone, so the archive is flat.
   */
  private static void zip(List<File> fileList, File toFile) throws Exception {
    toFile.delete();

    try (FileOutputStream fos = new FileOutputStream(toFile);
         ZipOutputStream zos = new ZipOutputStream(fos)
    ) {
      for (File file : fileList) {
        // Optional files (certificates) may be absent
        if (file.exists()) {
          ZipEntry zipEntry = new ZipEntry(file.getName());
          zos.putNextEntry(zipEntry);

          try(FileInputStream stream = new FileInputStream(file)) {
            IOUtils.copy(stream, zos);
          } finally {
            // The entry is closed in `finally`, so it is closed even when the copy fails.
            zos.closeEntry();
          }
        }
      }
    }
  }

  /**
   * Any value starting with "front-end" deletes WEB-INF, META-INF and org from the archive root;
   * "server" keeps only those three and deletes every other root entry.
   */
  private void handleArtifactType(FileSystem zipFS) throws IOException {
    if (artifactType.startsWith("front-end")) {
      Path webInf = zipFS.getPath("WEB-INF");

      if (Files.exists(webInf)) {
        removePath(webInf);
      }

      Path metaInf = zipFS.getPath("META-INF");

      if (Files.exists(metaInf)) {
        removePath(metaInf);
      }

      Path org = zipFS.getPath("org");

      if (Files.exists(org)) {
        removePath(org);
      }
    }

    if (artifactType.equals("server")) {
      // Keep only the server side folders at the archive root
      List<Path> rootPaths;
      // The root listing is collected first, so its directory stream is closed before any entries
      // are deleted.
      try (Stream<Path> list = Files.list(zipFS.getRootDirectories().iterator().next())) {
        rootPaths = list.collect(Collectors.toList());
      }
      rootPaths.forEach((path) -> {
          if (!path.getFileName().toString().equals("WEB-INF") &&
              !path.getFileName().toString().equals("META-INF") &&
              !path.getFileName().toString().equals("org")
          ) {
            try {
              getLog().info("Removing "+path);
              removePath(path);
            } catch (IOException e) {
              // In server mode an `IOException` is logged and the remaining entries are still
              // processed, while in front-end mode it propagates.
              getLog().error(e);
            }
          }
        });

    }
  }

  private void removePath(Path path) throws IOException {
    if (Files.isDirectory(path)) {
      // Children first, so directories are empty when deleted
      try (Stream<Path> walk = Files.walk(path)) {
        // Reverse path order puts deeper paths first: "a", "a/b" and "a/b/c" are deleted as
        // "a/b/c", then "a/b", then "a".
        walk.sorted(Comparator.reverseOrder())
          .forEach((p) -> {
            try {
              Files.delete(p);
            } catch (IOException e) {
              // Wrapped because the lambda cannot throw a checked exception; it reaches `execute`
              // through its `Throwable` catch.
              throw new RuntimeException(e);
            }
          });
      }
    } else {
      Files.delete(path);
    }
  }
}
