/*
 * Checks ContextManager against one fixed context.xml. Each test parses it afresh, runs some
 * edits, saves it to a temporary file and asserts on the saved text. The tests cover profile
 * selection, duplicate and datasource removal, and parameter lookup and replacement.
 */
package io.briletix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.briletix.xml.Parameter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContextManagerTest {
  /**
   * Holds three DataSource resources: a general and a prod one both named jdbc/main, and a dev one
   * named jdbc/reports. It also holds a mail resource that is not a DataSource, and two
   * Environment entries named mode, the later with value second.
   */
  private static final String CONTEXT = "<Context>\n"
      + "  <Resource name=\"jdbc/main\" type=\"javax.sql.DataSource\" url=\"jdbc:h2:general\"/>\n"
      + "  <Environment name=\"mode\" type=\"java.lang.String\" value=\"first\"/>\n"
      + "  <Resource name=\"mail/Session\" type=\"javax.mail.Session\"/>\n"
      + "  <Resource profile=\"prod\" name=\"jdbc/main\" type=\"javax.sql.DataSource\" url=\"jdbc:h2:prod\"/>\n"
      + "  <Resource profile=\"dev\" name=\"jdbc/reports\" type=\"javax.sql.DataSource\" url=\"jdbc:h2:dev\"/>\n"
      + "  <Parameter name=\"crn.config.tokenAuthUrl\" value=\"https://auth.example.com:8443/auth/token\"/>\n"
      + "  <Environment name=\"mode\" type=\"java.lang.String\" value=\"second\"/>\n"
      + "</Context>\n";

  /**
   * Parses a new manager on every call and writes to the same file name, so a second call in one
   * test starts again from CONTEXT and overwrites the first output.
   */
  private static String process(java.util.function.Consumer<ContextManager> steps, Path dir) throws Exception {
    ContextManager manager = new ContextManager(new ByteArrayInputStream(CONTEXT.getBytes(StandardCharsets.UTF_8)));
    steps.accept(manager);
    Path file = dir.resolve("context.xml");
    manager.saveTo(file);
    return Files.readString(file);
  }

  @Test
  void profileKeepsItsOwnEntriesWhichOverrideTheGeneralOnes(@TempDir Path dir) throws Exception {
    // Order matters here. updateProfile drops the dev entry and strips profile from the prod one,
    // leaving two plain jdbc/main resources, and cleanDuplicated, scanning from the end, then
    // keeps the later prod one. Run the other way round, the differing profile keys would keep
    // both.
    String saved = process(manager -> {
      manager.updateProfile("prod");
      manager.cleanDuplicated();
    }, dir);

    assertTrue(saved.contains("<Resource name=\"jdbc/main\" type=\"javax.sql.DataSource\" url=\"jdbc:h2:prod\"/>"), saved);
    assertFalse(saved.contains("jdbc:h2:general") || saved.contains("jdbc/reports") || saved.contains("profile="), saved);
    assertFalse(saved.contains("value=\"first\""), saved);
    assertTrue(saved.contains("value=\"second\"") && saved.contains("mail/Session"), saved);
  }

  @Test
  void withoutProfileOnlyDuplicatesGoAndDatasourcesCanBeRemoved(@TempDir Path dir) throws Exception {
    // With profiles intact the three DataSource resources have distinct keys, so only the earlier
    // mode entry goes.
    String cleaned = process(ContextManager::cleanDuplicated, dir);
    assertTrue(cleaned.contains("jdbc:h2:general") && cleaned.contains("jdbc:h2:prod") && cleaned.contains("jdbc:h2:dev"), cleaned);
    assertFalse(cleaned.contains("value=\"first\""), cleaned);

    String withoutDatasources = process(ContextManager::cleanDatasources, dir);
    assertFalse(withoutDatasources.contains("javax.sql.DataSource"), withoutDatasources);
    assertTrue(withoutDatasources.contains("mail/Session"), withoutDatasources);
  }

  @Test
  void parametersAreReadAndReplacedByName(@TempDir Path dir) throws Exception {
    String saved = process(manager -> {
      assertEquals("https://auth.example.com:8443/auth/token", manager.getParameterValue("crn.config.tokenAuthUrl"));
      assertNull(manager.getParameterValue("app.profile"));
      manager.createOrReplaceParameter(new Parameter("app.profile", "dev"), "app.profile");
      manager.createOrReplaceParameter(new Parameter("app.profile", "prod"), "app.profile");
      assertEquals("prod", manager.getParameterValue("app.profile"));
    }, dir);

    // Splitting with limit -1 gives one piece more than the number of matches, so this asserts
    // that the name appears exactly once after two writes.
    assertEquals(1, saved.split("app.profile", -1).length - 1, saved);
  }
}
