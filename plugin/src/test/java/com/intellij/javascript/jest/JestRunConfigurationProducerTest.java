/*
 * Checks that the Jest run configuration producer, fetched from the producer registry, turns a
 * context pointing at a whole test file into a test-file-scoped configuration. The test writes a
 * package.json that lists jest and a describe/it test file, then opens the directory as a project.
 * It builds a context whose location is that file's PSI and hands the producer a fresh template
 * configuration. It then asserts that the producer accepts the context, fills in the scope and
 * path, and reports the file as the source element.
 */
package com.intellij.javascript.jest;

import com.intellij.execution.Location;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.javascript.jest.scope.JestScopeKind;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The registered Jest producer on a describe/it test file of a project that depends on jest. */
class JestRunConfigurationProducerTest {
  /**
   * Runs once before every test in the class, so the JavaScript file types are registered before
   * the test file is looked up as PSI.
   */
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  @Test
  void aTestFileGetsAConfigurationRunningThatFile(@TempDir Path dir) throws Exception {
    // The package.json lists jest only under devDependencies, so that listing alone has to be
    // enough for the producer to treat the file as a Jest test.
    Files.writeString(dir.resolve("package.json"), "{\"devDependencies\": {\"jest\": \"^29.0.0\"}}");
    Path test = Files.writeString(dir.resolve("sum.test.js"),
                                  "describe('sum', () => {\n  it('adds', () => {\n    expect(1 + 2).toBe(3);\n  });\n});\n");
    Project project = ProjectManager.getInstance().openProject(dir);
    // The file is found through the local file system from the path written above, so the PSI file
    // is the same object the producer later returns as its source.
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(test.toFile()));
    // Only getLocation is overridden, so the location's element, the whole file, is all the
    // context gives the producer.
    ConfigurationContext context = new ConfigurationContext() {
      @Override
      public Location getLocation() {
        return new Location<>() {
          @Override
          public PsiElement getPsiElement() {
            return file;
          }
        };
      }
    };
    JestRunConfigurationProducer producer = RunConfigurationProducer.getInstance(JestRunConfigurationProducer.class);
    // The configuration starts from the first factory's template, so every field the asserts check
    // must be set by the producer itself.
    JestRunConfiguration configuration =
      (JestRunConfiguration)producer.getConfigurationType().getConfigurationFactories()[0].createTemplateConfiguration(project);

    // The producer fills this with the element it built the configuration from.
    Ref<PsiElement> source = new Ref<>();
    assertTrue(producer.setupConfigurationFromCompatibleContext(configuration, context, source));
    assertEquals(JestScopeKind.TEST_FILE, configuration.getRunSettings().getScopeKind());
    // The stored path must equal the written file's system-dependent path exactly, not a path
    // relative to the project.
    assertEquals(test.toString(), configuration.getRunSettings().getTestFileSystemDependentPath());
    assertSame(file, source.get());
  }
}
