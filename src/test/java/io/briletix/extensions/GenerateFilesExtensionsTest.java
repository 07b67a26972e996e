/*
 * Tests two static helpers of GenerateFilesExtensions: turning free text into an identifier with
 * safeNameForMethodBlockly, and adding a generated file to the project's .gitignore.
 */
package io.briletix.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateFilesExtensionsTest {

    @Test
    void blocklyMethodNamesAreMadeSafeIdentifiers() {
        assertEquals("total_sum_21", GenerateFilesExtensions.safeNameForMethodBlockly(" total sum! "));
        assertEquals("my_1st", GenerateFilesExtensions.safeNameForMethodBlockly("1st"));
        assertEquals("unnamed", GenerateFilesExtensions.safeNameForMethodBlockly(" "));
    }

    @Test
    void gitIgnoreGetsEachGeneratedFileOnceRelativeToTheProject(@TempDir Path dir) throws Exception {
        MavenProject project = new MavenProject();
        project.setFile(dir.resolve("pom.xml").toFile());
        String generated = new File(dir.toFile(), "src/main/webapp/js/blockly.js").getAbsolutePath();
        Files.writeString(dir.resolve(".gitignore"), "target/");

        // The project file sits in dir, and the second call must not add the path again. The
        // absolute path is written relative to dir, after the existing line.
        GenerateFilesExtensions.addToGitIgnore(project, generated);
        GenerateFilesExtensions.addToGitIgnore(project, generated);

        assertEquals(List.of("target/", "src/main/webapp/js/blockly.js"), Files.readAllLines(dir.resolve(".gitignore")));
    }
}
