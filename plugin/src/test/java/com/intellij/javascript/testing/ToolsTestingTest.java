package com.intellij.javascript.testing;

import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javascript.jest.JestRunConfigurationProducer;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesVerifierTest.onDisk;
import static com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesVerifierTest.projectWithContentRoot;
import static com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesVerifierTest.write;
import static org.junit.jupiter.api.Assertions.*;

/** Which test runners apply to a place in the project: those the package.json files above it declare, else those installed. */
class ToolsTestingTest {
  /** A test runner producer as a runner's plug-in registers it: its runner packages and the packages that veto it. */
  static final class RunnerProducer extends JsTestRunConfigurationProducer<RunConfiguration> {
    RunnerProducer(List<String> runnerPackages, List<String> stopPackages) {
      super(runnerPackages, stopPackages);
    }

    @Override
    protected boolean setupConfigurationFromCompatibleContext(@NotNull RunConfiguration configuration, @NotNull ConfigurationContext context,
                                                              @NotNull Ref<PsiElement> sourceElement) {
      return false;
    }

    @Override
    protected boolean isConfigurationFromCompatibleContext(@NotNull RunConfiguration configuration, @NotNull ConfigurationContext context) {
      return false;
    }
  }

  /** A runner that is not offered where its tests are run through karma. */
  static final RunnerProducer MOCHA = new RunnerProducer(List.of("mocha"), List.of("karma"));
  static JsTestRunConfigurationProducer<?> JEST;

  @BeforeAll
  static void registerProducers() {
    // the manager reads the registered producers once, on its first use
    RunConfigurationProducer.EP_NAME.getPoint().registerExtension(MOCHA);
    // a test class run earlier may have made the manager read them already: hand it the producer as a late registration
    try {
      java.lang.reflect.Field read = JSTestRunnerManager.class.getDeclaredField("TEST_RUNNER_PRODUCERS");
      read.setAccessible(true);
      @SuppressWarnings("unchecked") List<Object> producers = (List<Object>)read.get(null);
      if (!producers.contains(MOCHA)) producers.add(MOCHA);
    }
    catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    JEST = RunConfigurationProducer.EP_NAME.getExtensionList().stream()
      .filter(JestRunConfigurationProducer.class::isInstance).map(JestRunConfigurationProducer.class::cast).findFirst().orElseThrow();
  }

  private static Set<JsTestRunConfigurationProducer<?>> producersFor(Path root, Path dir) throws Exception {
    Files.createDirectories(dir);
    Project project = projectWithContentRoot(root);
    PsiDirectory directory = TestElements.of(PsiDirectory.class, Map.of("getVirtualFile", onDisk(dir), "getProject", project));
    return JSTestRunnerManager.getInstance().findProducers(directory);
  }

  @Test
  void runnersDeclaredInEveryPackageJsonAboveTheCodeApply(@TempDir Path root) throws Exception {
    write(root.resolve("app/package.json"), "{\"devDependencies\": {\"mocha\": \"^10.0.0\"}}");
    // a create-react-app project runs its tests with Jest
    write(root.resolve("app/web/package.json"), "{\"dependencies\": {\"react-scripts\": \"5.0.0\"}}");
    assertEquals(Set.of(MOCHA), producersFor(root, root.resolve("app/src")));
    assertEquals(Set.of(MOCHA, JEST), producersFor(root, root.resolve("app/web/test")));
    assertTrue(producersFor(root, root.resolve("elsewhere")).isEmpty());
  }

  @Test
  void aStopPackageVetoesItsRunnerAndInstalledRunnersCountOnlyWhenNoneIsDeclared(@TempDir Path root) throws Exception {
    write(root.resolve("karma/package.json"), "{\"devDependencies\": {\"mocha\": \"10.0.0\", \"karma\": \"6.0.0\"}}");
    assertTrue(producersFor(root, root.resolve("karma/test")).isEmpty());
    // nothing declared: the runners installed in node_modules apply; a plain file of a runner's name is no package
    write(root.resolve("lib/package.json"), "{}");
    write(root.resolve("lib/node_modules/jest-cli/package.json"), "{\"name\": \"jest-cli\"}");
    write(root.resolve("lib/node_modules/mocha"), "");
    assertEquals(Set.of(JEST), producersFor(root, root.resolve("lib/test")));
    // one runner declared: installed runners are not looked at
    write(root.resolve("both/package.json"), "{\"devDependencies\": {\"mocha\": \"10.0.0\"}}");
    write(root.resolve("both/node_modules/jest/package.json"), "{\"name\": \"jest\"}");
    assertEquals(Set.of(MOCHA), producersFor(root, root.resolve("both/test")));
  }
}
