/*
 * Writes js/cacheableResources.json, a JSON array of resource paths, for each mobile or web source
 * folder that has an index.html. The list joins every file under the folder with one of the listed
 * static extensions, each rewritten to start with ".". It adds every link href and script src
 * found in index.html, plus every script src found in the already generated blockly.js when that
 * file exists. Blockly sources appear only if generate-blockly-js ran earlier, and those entries
 * carry its ?millis suffix.
 */
package io.briletix;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "generate-cacheable-resources", defaultPhase = LifecyclePhase.GENERATE_RESOURCES)
public class GenerateCacheableResourcesMojo extends AbstractGenerateFiles {

  @Override
  public void execute() {
    if (isBriletixIDE()) {
      return;
    }

    if (getForStatic()) {
      setTarget(new File(this.getTarget().getAbsolutePath() + STATIC_OUTPUT_FOLDER));
    }

    getLog().info("Starting generate-cacheable-resources Goal");
    if (getMavenProject() != null) {
      try {
        String cacheableResourcesFilename = "/js/cacheableResources.json";
        String blocklyJsFileName = "/js/blockly.js";

        File mobileProject = getMobileProject();
        File webProject = getWebProject();

        // Both the folder and its index.html must exist, because the index is scanned for
        // dependencies.
        if (mobileProject.exists()
            &&
            new File(getMobileProject(), "index.html").exists()
            ) {
          File mobileBlocklyJsFile = getMobileFile(blocklyJsFileName);
          String mobileCacheableResourceJson = getCacheableResourceFileContent(mobileProject,
              mobileBlocklyJsFile);
          this.createFileForMobile(mobileCacheableResourceJson, cacheableResourcesFilename);
        }
        if (webProject.exists()
            &&
            new File(getWebProject(), "index.html").exists()
            ) {
          File webBlocklyJsFile = getWebFile(blocklyJsFileName);
          String webCacheableResourceJson = getCacheableResourceFileContent(webProject,
              webBlocklyJsFile);
          this.createFileForWeb(webCacheableResourceJson, cacheableResourcesFilename);
        }
      } catch (IOException e) {
        this.getLog().error("Could not save cacheableResources.json file", e);
      }
      this.getLog().info("Goal generate-cacheable-resources finished");
    } else {
      this.getLog().error("Maven project was not found");
    }
  }

  private String getCacheableResourceFileContent(File sourceFolder, File blocklyJsFile) {
    String[] extensionsToCache = {"html", "svg", "jpg", "jpeg", "png", "json", "css", "ttf", "woff"};
    ArrayList<String> cacheableResources = new ArrayList<>();

    // Paths become relative by replacing the folder prefix with ".", so /p/web/img/a.png gives
    // ./img/a.png. Entries that also come from the regex scans are not deduplicated.
    FileUtils.listFiles(sourceFolder, extensionsToCache, true)
        .forEach(
            file -> cacheableResources.add(file.getPath().replace(sourceFolder.getPath(), ".")));

    File indexResource = new File(sourceFolder, "index.html");

    cacheableResources
        .addAll(getDependenciesAsJsonArray(indexResource, "link.*?href=[\"'](.*?)[\"']"));
    cacheableResources
        .addAll(getDependenciesAsJsonArray(indexResource, "script.*?src=[\"'](.*?)[\"']"));

    if (blocklyJsFile != null && blocklyJsFile.exists()) {
      cacheableResources
          .addAll(getDependenciesAsJsonArray(blocklyJsFile, "script.*?src=[\"'](.*?)[\"']"));
    }

    return new Gson().toJson(cacheableResources);
  }

  /**
   * Collects capture group 1 of every match in the file's text. Because "." stops at line ends, a
   * tag split across lines is missed. A read failure is logged and yields an empty list.
   */
  private ArrayList<String> getDependenciesAsJsonArray(File targetResource, String regex) {
    ArrayList<String> result = new ArrayList<>();
    try {
      if (targetResource != null) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(Files.readString(targetResource.toPath()));
        while (m.find()) {
          result.add(m.group(1));
        }
      }
    } catch (Exception ex) {
      getLog().error(ex);
    }
    return result;
  }
}
