/*
 * Builds a JavaScript snippet that registers client events from events.json under
 * window.blockly.events, and writes the same text through both createFileForMobile and
 * createFileForWeb. execute may first redirect the target folder for static output;
 * getEventJsContent then reads the JSON and calls write once per client event.
 */
package io.briletix;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.briletix.extensions.GenerateFilesExtensions;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "generate-system-events", defaultPhase = LifecyclePhase.GENERATE_RESOURCES)
public class GenerateSystemEventsJsMojo extends AbstractGenerateFiles {

  public void execute() {
    // Returns before any logging or file output when isBriletixIDE() is true.
    if (isBriletixIDE()) return;

    getLog().info("Starting generate-system-events Goal");

    if(getForStatic()) {
      // Appends STATIC_OUTPUT_FOLDER to the current target's absolute path, so both files land
      // under it.
      setTarget(new File(getTarget().getAbsolutePath() + AbstractGenerateFiles.STATIC_OUTPUT_FOLDER));
    }

    if (getMavenProject() != null) {
      try {
        var systemEventsJsMobileFile = "/js/events.js";
        var systemEventsJsFile = "/js/system-events.js";
        var systemEventsJsContent = getEventJsContent();

        createFileForMobile(systemEventsJsContent, systemEventsJsMobileFile);
        createFileForWeb(systemEventsJsContent, systemEventsJsFile);

      } catch (IOException e) {
        getLog().error("Could not save system-events.js file", e);
      }

      getLog().info("Goal generate-system-events finished");
    } else {
      getLog().error("Maven project was not found");
    }
  }

  private JsonObject getEventsJson() {
    // Any failure, such as a missing file, bad JSON or a non-object root, yields an empty object,
    // and the output then holds only the two namespace initialisers.
    try (FileReader reader = new FileReader(new File(getMetaInfDirectory(), "events.json"))) {
      JsonElement eventsJson = new JsonParser().parse(reader);
      return eventsJson.getAsJsonObject();
    } catch (Exception e) {
      return new JsonObject();
    }
  }

  private String getEventJsContent() {
    var eventsJson = getEventsJson();
    var eventsJsContent =
        new StringBuilder()
            .append("window.blockly = window.blockly || {};")
            .append("window.blockly.events = window.blockly.events || {};");

    // Only entries whose value is an object with type exactly "client" are written; other entries
    // and types are skipped.
    for (Map.Entry<String, JsonElement> entry : eventsJson.entrySet()) {
      if (!GenerateFilesExtensions.isNull(entry.getValue())) {
        var customObj = entry.getValue().getAsJsonObject();

        if (!GenerateFilesExtensions.isNull(customObj.get("type"))) {
          if (customObj.get("type").getAsString().equals("client")) {
            write(eventsJsContent, entry.getKey(), customObj);
          }
        }
      }
    }

    return eventsJsContent.toString();
  }

  /**
   * Emits one try/catch statement per event. For event login with blockly {namespace: Auth} and
   * method m after safeNameForMethodBlockly, it appends try{ window.blockly.events.login =
   * blockly.Auth.m; } catch(ex){ window.blockly.events.login = 'blockly.Auth.m'; }, so if the
   * reference throws in the browser the event holds the path as a string.
   */
  private void write(
      StringBuilder eventsJsContent, String eventName, JsonObject eventObj) {
    var namespace = "window.blockly.events." + eventName;

    eventsJsContent.append("try{ ");
    eventsJsContent.append(namespace);
    // When blockly is present, its namespace and the event's blocklyMethod must both be present as
    // strings; otherwise an unchecked exception leaves execute, which catches only IOException.
    if (!GenerateFilesExtensions.isNull(eventObj.get("blockly"))) {
      var blocklyNamespace =
          eventObj.get("blockly").getAsJsonObject().get("namespace").getAsString();
      var method =
          GenerateFilesExtensions.safeNameForMethodBlockly(
              eventObj.get("blocklyMethod").getAsString());
      eventsJsContent.append(" = blockly.").append(blocklyNamespace).append(".").append(method)
          .append(";");

      eventsJsContent.append(" } catch(ex){ ");

      eventsJsContent
          .append(namespace)
          .append(" = 'blockly.")
          .append(blocklyNamespace)
          .append(".")
          .append(method)
          .append("';");
      eventsJsContent.append(" }");
    } else {
      // Events without blockly become an empty object.
      eventsJsContent.append(" = {}; } catch(ex){ }");
    }
  }
}
