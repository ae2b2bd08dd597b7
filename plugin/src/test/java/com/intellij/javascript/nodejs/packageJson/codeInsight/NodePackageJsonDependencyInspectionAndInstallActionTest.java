/*
 * Tests the package.json dependency inspection and the action InstallNodeLocalDependencies. In the
 * first test the PSI tree is assembled with TestElements.of from maps of method name to return
 * value and handed to the inspection on a project from projectWithContentRoot. The second test
 * inspects a real package.json in a project opened through ProjectManager. Both take the
 * inspection from the extensions under com.intellij.localInspection. The last two tests check when
 * the action is visible and then run it, expecting npm install to fill node_modules.
 */
package com.intellij.javascript.nodejs.packageJson.codeInsight;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesVerifierTest.onDisk;
import static com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesVerifierTest.projectWithContentRoot;
import static com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesVerifierTest.write;
import static org.junit.jupiter.api.Assertions.*;

/** The package.json inspection, as the descriptor registers it, on a package.json whose packages lie in node_modules on disk; the install action. */
class NodePackageJsonDependencyInspectionAndInstallActionTest {

  /**
   * The literal's text includes its quotes and its range covers the whole text from 0; problems
   * are later printed from getText.
   */
  private static JsonStringLiteral literal(String text) {
    return TestElements.of(JsonStringLiteral.class, Map.of("getText", text, "getTextRange", new TextRange(0, text.length())));
  }

  /** The entry "name": "range" of a dependencies section. */
  private static JsonProperty dependency(String name, String range) {
    // The name element and the value are both quoted literals, so a problem prints as "missing" or
    // "^2.0.0" with its quotes, and an empty range prints as two quotes.
    return TestElements.of(JsonProperty.class, Map.of("getName", name, "getNameElement", literal("\"" + name + "\""),
                                                      "getValue", literal("\"" + range + "\"")));
  }

  private static JsonProperty section(String name, JsonProperty... entries) {
    // A section is a property whose value is an object holding the entries in the given order.
    JsonObject value = TestElements.of(JsonObject.class, Map.of("getPropertyList", List.of(entries)));
    return TestElements.of(JsonProperty.class, Map.of("getName", name, "getValue", value));
  }

  /** Each problem as "element text: description". */
  private static List<String> problems(Project project, VirtualFile packageJson, JsonProperty... sections) {
    JsonObject root = TestElements.of(JsonObject.class, Map.of("getPropertyList", List.of(sections)));
    // getVirtualFile ties this PSI to the real package.json, so the node_modules folder beside it
    // is where installed versions are found.
    JsonFile file = TestElements.of(JsonFile.class, Map.of("getName", "package.json", "getVirtualFile", packageJson,
                                                           "getProject", project, "getTopLevelValue", root));
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Takes the first registered localInspection that is a
    // PackageJsonMismatchedDependencyInspection; orElseThrow fails the test if none is registered.
    PackageJsonMismatchedDependencyInspection inspection = registry.getExtensions("com.intellij.localInspection").stream()
      .map(registry::getInstance).filter(PackageJsonMismatchedDependencyInspection.class::isInstance)
      .map(PackageJsonMismatchedDependencyInspection.class::cast).findFirst().orElseThrow();
    // The final true marks the run as on the fly, matching the true passed to buildVisitor.
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(project), file, true);
    PsiElementVisitor visitor = inspection.buildVisitor(holder, true);
    // Only visitFile is called, so the visitor has to reach the sections from the file by itself.
    visitor.visitFile(file);
    List<String> result = new ArrayList<>();
    for (ProblemDescriptor problem : holder.getResults()) {
      // Joins the flagged element's text with the description, so a problem on the name of missing
      // reads "missing": followed by the message.
      result.add(problem.getPsiElement().getText() + ": " + problem.getDescriptionTemplate());
    }
    return result;
  }

  @Test
  void installedVersionsOutsideTheirRangeAndMissingPackagesAreReported(@TempDir Path dir) throws Exception {
    // No Node.js interpreter is set up for the project, so the ranges are matched without node.
    Path app = dir.resolve("app");
    Project project = projectWithContentRoot(app);
    // The file on disk is an empty object, so the dependencies come only from the PSI built in
    // problems.
    write(app.resolve("package.json"), "{}");
    write(app.resolve("node_modules/left-pad/package.json"), "{\"name\": \"left-pad\", \"version\": \"1.3.0\"}");
    write(app.resolve("node_modules/tool/package.json"), "{\"name\": \"tool\", \"version\": \"2.0.5\"}");
    // other is installed at 3.0.0, but its empty range yields the problem about an unspecified
    // version instead of a version comparison.
    write(app.resolve("node_modules/other/package.json"), "{\"name\": \"other\", \"version\": \"3.0.0\"}");
    VirtualFile packageJson = onDisk(app.resolve("package.json"));

    // missing has no folder under node_modules, other has an empty range, and left-pad 1.3.0 lies
    // outside ^2.0.0 (>=2.0.0 <3.0.0); tool 2.0.5 fits ~2.0.0, so it does not appear.
    assertEquals(List.of("\"missing\": The \"missing\" package is not installed",
                         "\"\": The package version is not specified",
                         "\"^2.0.0\": The installed version \"left-pad@1.3.0\" doesn't match the version range \"^2.0.0\""),
                 problems(project, packageJson,
                          section("dependencies", dependency("left-pad", "^2.0.0"), dependency("missing", "1.0.0")),
                          section("devDependencies", dependency("tool", "~2.0.0"), dependency("other", "")),
                          // only dependencies and devDependencies are checked
                          section("peerDependencies", dependency("absent", "1.0.0"))));
  }

  @Test
  void aPackageJsonOnDiskIsInspectedAsAFile(@TempDir Path dir) throws Exception {
    write(dir.resolve("package.json"), "{\"dependencies\": {\"is-odd\": \"^3.0.1\"}}");
    write(dir.resolve("node_modules/is-odd/package.json"), "{\"name\": \"is-odd\", \"version\": \"2.0.0\"}");
    // A real project and real PSI, so the inspection works on the parsed package.json itself.
    Project project = com.intellij.openapi.project.ProjectManager.getInstance().openProject(dir);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("package.json").toFile()));
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    PackageJsonMismatchedDependencyInspection inspection = registry.getExtensions("com.intellij.localInspection").stream()
      .map(registry::getInstance).filter(PackageJsonMismatchedDependencyInspection.class::isInstance)
      .map(PackageJsonMismatchedDependencyInspection.class::cast).findFirst().orElseThrow();
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(project), file, true);
    // file.accept lets the PSI dispatch to the visitor, instead of calling visitFile directly.
    file.accept(inspection.buildVisitor(holder, true));
    // 2.0.0 lies below ^3.0.1 (>=3.0.1 <4.0.0), which is the only problem.
    assertEquals(List.of("The installed version \"is-odd@2.0.0\" doesn't match the version range \"^3.0.1\""),
                 holder.getResults().stream().map(ProblemDescriptor::getDescriptionTemplate).toList());
  }

  @Test
  void theInstallActionIsShownOnlyForAPackageJson(@TempDir Path dir) throws Exception {
    write(dir.resolve("package.json"), "{}");
    write(dir.resolve("index.js"), "");
    // A bare project whose services come from the descriptor registry in the project scope.
    Project project = new Project() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "project");
      }
    };
    AnAction install = ActionManager.getInstance().getAction("InstallNodeLocalDependencies");
    // Event data is keyed by "project" and "virtualFile"; the copy into a HashMap accepts later
    // puts and a get of null, which Map.of would reject.
    AnActionEvent onPackageJson = new AnActionEvent(new HashMap<>(Map.of("project", project, "virtualFile", onDisk(dir.resolve("package.json")))));
    install.update(onPackageJson);
    assertTrue(onPackageJson.getPresentation().isVisible());
    // For a package.json the action is visible and names the npm install command.
    assertEquals("Run 'npm install'", onPackageJson.getPresentation().getText());
    AnActionEvent onOtherFile = new AnActionEvent(new HashMap<>(Map.of("project", project, "virtualFile", onDisk(dir.resolve("index.js")))));
    install.update(onOtherFile);
    // index.js in the same folder hides the action.
    assertFalse(onOtherFile.getPresentation().isVisible());
  }

  @Test
  void theInstallActionRunsNpmInstallWhichInstallsThePackagesOfThePackageJson(@TempDir Path dir) throws Exception {
    write(dir.resolve("package.json"), "{\"name\": \"app\", \"version\": \"1.0.0\", \"dependencies\": {\"is-number\": \"7.0.0\", \"left-pad\": \"1.3.0\"}}");
    Project project = com.intellij.openapi.project.ProjectManager.getInstance().openProject(dir);
    // A copy-on-write list, because processStarted may be called on another thread than the
    // test's.
    List<ProcessHandler> started = new java.util.concurrent.CopyOnWriteArrayList<>();
    // The subscription is made before the action runs, so the start of the npm process is not
    // missed.
    project.getMessageBus().connect().subscribe(ExecutionManager.EXECUTION_TOPIC, new ExecutionListener() {
      @Override
      public void processStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
        started.add(handler);
      }
    });
    VirtualFile packageJson = LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("package.json").toFile());
    ActionManager.getInstance().getAction("InstallNodeLocalDependencies")
      .actionPerformed(new AnActionEvent(new HashMap<>(Map.of("project", project, "virtualFile", packageJson))));

    // started.get(0) needs the process to have started by the time actionPerformed returns; an
    // empty list throws, and a handler that is not an OSProcessHandler fails the cast.
    Process npm = ((OSProcessHandler)started.get(0)).getProcess();
    // Waits up to 300 seconds; a timeout or a non-zero exit fails the test with this message, and
    // installing the two exact versions needs a working npm.
    assertTrue(npm.waitFor(300, java.util.concurrent.TimeUnit.SECONDS) && npm.exitValue() == 0, "npm install failed");
    assertTrue(Files.isRegularFile(dir.resolve("node_modules/is-number/package.json")));
    assertTrue(Files.isRegularFile(dir.resolve("node_modules/left-pad/package.json")));
  }
}
