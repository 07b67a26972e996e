/*
 * Builds a js/blockly.js loader script for the project's mobile and web source folders and writes
 * it through the base class's createFileForMobile and createFileForWeb. For each folder that
 * exists, execute first calls fillLanguages. That call rebuilds the static locale list and map
 * from locale*.json files under i18n. Next it calls getBlocklyJsFileContent, which combines those
 * statics with time-zone values from config/app.config. The script sets window globals, then
 * writes one document.write script tag per *.blockly.js file that sits beside a .blockly file
 * outside node_modules and plugins. Each src gets its modification time appended when that can be
 * read.
 */
package io.briletix;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "generate-blockly-js", defaultPhase = LifecyclePhase.GENERATE_RESOURCES)
public class GenerateBlocklyJsMojo extends AbstractGenerateFiles {

  /**
   * Static state survives between goal runs in the same JVM and is shared by all instances;
   * fillLanguages resets it before each project's content is built. The app config is kept per
   * instance, so each project reads its own.
   */
  private static List<String> localesKeys = new ArrayList<>();
  private static JsonObject localesRef = new JsonObject();
  private static boolean hasPtBr = false;
  /**
   * Filled lazily by getAppConfig and stays null until config/app.config parses into an object.
   */
  private JsonObject appConfig;
  /**
   * The separators on both sides make only whole directory names match: a path with /plugins/ is
   * skipped, but one with /myplugins/ is not.
   */
  private final List<String> ignoredPaths =
      List.of(
          File.separator + "node_modules" + File.separator,
          File.separator + "plugins" + File.separator);

  @Override
  public void execute() {
    // Nothing is generated when running inside the IDE.
    if (isBriletixIDE()) {
      return;
    }

    // For static output, the target directory is redirected to a subfolder before any file is
    // written.
    if (getForStatic()) {
      setTarget(new File(this.getTarget().getAbsolutePath() + STATIC_OUTPUT_FOLDER));
    }

    getLog().info("Starting generate-blockly-js Goal");
    if (this.getMavenProject() != null) {
      try {
        String blocklyJsFile = "/js/blockly.js";

        // The try covers both folders, so an IOException while writing mobile also skips web.
        File mobileProject = this.getMobileProject();
        File webProject = this.getWebProject();

        if (mobileProject.exists()) {
          // fillLanguages must run before getBlocklyJsFileContent because the content embeds the
          // static locale state; the later call for web replaces the mobile locales.
          fillLanguages(mobileProject.toPath());
          String mobileBlocklyJs = getBlocklyJsFileContent(mobileProject);
          this.createFileForMobile(mobileBlocklyJs, blocklyJsFile);
          this.getLog().info("Goal generate-blockly-js mobileProject");
        }
        if (webProject.exists()) {
          fillLanguages(webProject.toPath());
          String webBlocklyJs = getBlocklyJsFileContent(webProject);
          this.createFileForWeb(webBlocklyJs, blocklyJsFile);
          this.getLog().info("Goal generate-blockly-js webProject");
        }
      } catch (IOException e) {
        this.getLog().error("Could not save blockly.js file", e);
      }
      this.getLog().info("Goal generate-blockly-js finished");
    } else {
      this.getLog().error("Maven project was not found");
    }
  }

  private boolean containsIgnoredPath(String fileName) {
    return ignoredPaths.stream().anyMatch(fileName::contains);
  }

  /**
   * Recursively finds files ending in .blockly and keeps the sibling with .js appended, so
   * forms/home.blockly gives forms/home.blockly.js. The sibling is kept only if it exists and is
   * not under an ignored folder.
   */
  public List<File> getBlocklyFiles(File parentFolder) {
    ArrayList<File> fileList = new ArrayList<>();
    FileUtils.listFiles(parentFolder, new String[] {"blockly"}, true)
        .forEach(
            blockly -> {
              File blocklySource = new File(blockly.getPath() + ".js");
              if (blocklySource.exists() && !containsIgnoredPath(blocklySource.getAbsolutePath())) {
                fileList.add(blocklySource);
              }
            });
    return fileList;
  }

  private String getBlocklyJsFileContent(File parentFolder) {
    // Both strings end with a semicolon so they can follow the assignments in the generated
    // script.
    String localesKeysString = arrayToString(localesKeys) + ";";
    String localesRefString = localesRef.toString() + ";";

    StringBuilder blocklyJsFileContent = new StringBuilder();

    // Defaults apply when a key is absent or JSON null: fixedTimeZone true, timeZone UTC,
    // timeZoneOffset 0. The "|| {}" forms keep any namespace objects already defined on window.
    blocklyJsFileContent
        .append("window.fixedTimeZone = ")
        .append(getValue(getAppConfig().get("fixedTimeZone"), true))
        .append(";\n")
        .append("window.timeZone = '")
        .append(getValue(getAppConfig().get("timeZone"), "UTC"))
        .append("';\n")
        .append("window.timeZoneOffset = ")
        .append(getValue(getAppConfig().get("timeZoneOffset"), 0))
        .append(";\n")
        .append("window.blockly = window.blockly || {};\n")
        .append("window.blockly.js = window.blockly.js || {};\n")
        .append("window.blockly.js.blockly = window.blockly.js.blockly || {};\n")
        .append("window.translations = window.translations || {};\n")
        .append("window.translations.localesKeys = ")
        .append(localesKeysString)
        .append("\n")
        .append("window.translations.localesRef =  ")
        .append(localesRefString)
        .append("\n");

    // Directories and paths not ending in .blockly.js give an empty src and produce no tag.
    getBlocklyFiles(parentFolder)
        .forEach(
            blocklyFile -> {
              String scriptSrc = getImportScriptSrc(blocklyFile.toPath(), parentFolder.toPath());
              if (StringUtils.isNotEmpty(scriptSrc)) {
                blocklyJsFileContent
                    .append(
                        "document.write(\"<script charset='" + Charset.defaultCharset() + "' src='")
                    .append(scriptSrc)
                    .append("'></script>\");\n");
              }
            });
    return blocklyJsFileContent.toString();
  }

  /**
   * Unwraps JSON primitives into a Java String, Boolean or int, so "UTC" prints without JSON
   * quotes and -3 prints as -3. Objects and arrays print as JSON text, and an absent or JSON-null
   * value gives the default.
   */
  private Object getValue(JsonElement value, Object defaultValue) {
    if (value != null && !value.isJsonNull()) {
      if (value.isJsonPrimitive()) {
        JsonPrimitive primitive = value.getAsJsonPrimitive();

        if (primitive.isString()) {
          return value.getAsString();
        }

        if (primitive.isBoolean()) {
          return value.getAsBoolean();
        }

        if (primitive.isNumber()) {
          return value.getAsInt();
        }
      }

      return value;
    }
    return defaultValue;
  }

  /**
   * Renders a JavaScript array literal, so [en_us, pt_br] becomes ['en_us','pt_br'] and an empty
   * list gives []. The indexOf check finds the current item because fillLanguageSet never adds
   * duplicates.
   */
  private String arrayToString(List<String> stringList) {
    StringBuilder b = new StringBuilder();
    b.append("[");
    for (String key : stringList) {
      if (stringList.indexOf(key) != 0) {
        b.append(",");
      }
      b.append("'").append(key).append("'");
    }
    b.append("]");
    return b.toString();
  }

  /**
   * The parsed config is cached in a field for later calls of this instance; a missing or
   * unreadable file yields an empty object each time and is not cached.
   */
  private JsonObject getAppConfig() {
    if (appConfig != null) {
      return appConfig;
    }

    // Resolved against the Maven base directory, not the mobile or web folder, so both outputs
    // read the same config.
    File appConfigFile = new File(this.getMavenProject().getBasedir(), "config/app.config");
    if (appConfigFile.exists()) {
      try {
        appConfig =
            new JsonParser()
                .parse(Files.readString(appConfigFile.toPath()))
                .getAsJsonObject();
        return appConfig;
      } catch (Exception e) {
        this.getLog().error("Could not get app.config file content", e);
      }
    }

    return new JsonObject();
  }

  // Fill languages refs based on files from source folder
  private static void fillLanguages(Path folder) throws IOException {
    // The list and map are replaced before the i18n check, so a folder without i18n gets empty
    // locales rather than the previous folder's.
    localesKeys = new ArrayList<>();
    localesRef = new JsonObject();
    Path i18nPath = folder.resolve("i18n");

    if (!Files.exists(i18nPath)) {
      return;
    }

    hasPtBr = false;

    // Files.walk includes nested entries, so locale files in subfolders count too; only the file
    // name is kept.
    try (Stream<Path> stream = Files.walk(i18nPath)) {
      stream
          .map(path -> path.getFileName().toString())
          .filter(GenerateBlocklyJsMojo::isValidLocalePath)
          .forEach(GenerateBlocklyJsMojo::addLocale);
    }

    // Adds a "*" key mapped to pt_br when a pt_br locale file was seen.
    if (hasPtBr) {
      localesRef.addProperty("*", "pt_br");
    }
  }

  private static boolean isValidLocalePath(String path) {
    return path.startsWith("locale") && path.endsWith(".json");
  }

  private static void addLocale(String path) {
    // Strips the six-letter prefix plus one separator character and the five-character .json
    // suffix. For example, locale_en_us.json (17 characters) gives substring(7, 12) = en_us.
    String localeName = path.substring(7, path.length() - 5);
    fillLanguageSet(localeName);
  }

  // Fill collection of languages
  private static void fillLanguageSet(String localeName) {
    if (!localesKeys.contains(localeName)) {
      localesKeys.add(localeName);
    }

    // Keys on the first two characters plus "*", so pt_br gives pt*. Another locale with the same
    // prefix overwrites the entry, depending on walk order, and a name shorter than two characters
    // throws.
    localesRef.addProperty(localeName.substring(0, 2) + "*", localeName);

    if (localeName.equals("pt_br")) {
      hasPtBr = true;
    }
  }

  /**
   * Returns the path relative to the source folder with forward slashes and a ?millis suffix, so a
   * changed file gets a new URL. For example, sub\app.blockly.js modified at 1000 ms gives
   * sub/app.blockly.js?1000. If the attributes can't be read, the error is logged and no suffix is
   * added.
   */
  private String getImportScriptSrc(Path blocklyFilePath, Path parentFolder) {
    String hash = "";

    try {
      BasicFileAttributes attributes = Files.readAttributes(blocklyFilePath, BasicFileAttributes.class);

      if (attributes.isDirectory()) {
        return "";
      }

      FileTime lastModifiedTime = attributes.lastModifiedTime();
      if (lastModifiedTime != null) {
        hash = "?" + attributes.lastModifiedTime().toMillis();
      }

    } catch (IOException e) {
      this.getLog().error("Error getting path attributes", e);
    }

    String pathString = parentFolder.relativize(blocklyFilePath).toString();
    if (pathString.endsWith(".blockly.js")) {
      String js = pathString.replace("\\", "/");
      // A leading slash is dropped so the src stays relative to the page.
      if (js.startsWith("/")) {
        js = js.substring(1);
      }
      return js + hash;
    }

    return "";
  }
}
