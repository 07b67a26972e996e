/*
 * Static helpers for code generation that keep no state: one writes a UTF-8 file under a folder,
 * one tests a Gson element for missing or JSON null, one turns free text into an identifier for a
 * Blockly method, and one appends a path to the Maven project's .gitignore.
 */
package io.briletix.extensions;

import com.google.gson.JsonElement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.maven.project.MavenProject;

public class GenerateFilesExtensions {
    public static void save(File parentFolder, String contentFile, String filename) throws IOException {
        File file = new File(parentFolder, filename);
        // Creates any missing folders first, so a filename holding subfolders such as "a/b.json"
        // still writes; the boolean result is ignored.
        file.getParentFile().mkdirs();
        FileUtils.write(file, contentFile, StandardCharsets.UTF_8);
    }

    public static Boolean isNull(JsonElement value) {
        return value == null || value.isJsonNull();
    }

    /**
     * Get a valid method name used in blockly
     */
    public static String safeNameForMethodBlockly(String blocklyMethod) {
        if (blocklyMethod == null || blocklyMethod.isBlank()) {
            return "unnamed";
        }
        // Example: " 2 my sum " becomes "2_my_sum"; URLEncoder keeps letters, digits and "_", and
        // the regex turns every other character ("%", ".", "-", "*") into "_", so "é" ends as
        // "_C3_A9".
        blocklyMethod = blocklyMethod.trim().replace(" ", "_");
        String result = URLEncoder.encode(blocklyMethod, StandardCharsets.UTF_8).replaceAll("[^\\w]", "_");
        // The string is non-blank after trim, so the result is never empty and substring(0, 1) is
        // safe; "2_my_sum" becomes "my_2_my_sum".
        if ("0123456789".indexOf(result.substring(0, 1)) > -1) { // checks if starts with numbers
            result = "my_" + result;
        }
        return result;
    }

    public static void addToGitIgnore(MavenProject mavenProject, String content) throws IOException {
        File projectRootDirectory = mavenProject.getBasedir();
        Path gitIgnorePath = projectRootDirectory.toPath().resolve(".gitignore");
        if (!Files.exists(gitIgnorePath)) {
            Files.createFile(gitIgnorePath);
        }
        File gitIgnoreFile = gitIgnorePath.toFile();
        List<String> lines = Files.readAllLines(gitIgnorePath);
        // Stored relative to the project root, so a path under the base folder becomes, for
        // example, "target/x.json".
        String ignoredFile = projectRootDirectory.toPath().relativize(Path.of(content)).toString();

        // Only an exact line match counts as present, so an entry differing by whitespace or a
        // leading "/" is appended again.
        if (lines.stream().filter(line -> line.equals(ignoredFile)).findFirst().isEmpty()) {
            try (
                    FileWriter writer = new FileWriter(gitIgnoreFile, true);
                    BufferedWriter bufferedWriter = new BufferedWriter(writer)
            ) {
                // The newline goes before the entry so it cannot join an unterminated last line; a
                // file already ending in a newline gets a blank line.
                bufferedWriter.newLine();
                bufferedWriter.write(ignoredFile);
            }
        }
    }
}
