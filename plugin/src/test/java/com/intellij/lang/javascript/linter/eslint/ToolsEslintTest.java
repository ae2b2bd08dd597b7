/*
 * Checks the ESLint integration. The unsaved-config manager holds a run back while a config file
 * is edited but not saved. The batch annotator runs against Node scripts that fakeEslint writes as
 * the ESLint package. The real ESLint, installed with npm, goes through the registered annotator
 * and inspection on a project on disk. Tests that need Node are skipped when none is on the PATH,
 * except the npm test, which fails instead.
 */
package com.intellij.lang.javascript.linter.eslint;

import org.junit.jupiter.api.BeforeAll;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.lang.javascript.linter.ExtendedLinterState;
import com.intellij.lang.javascript.linter.JSLinterAnnotationResult;
import com.intellij.lang.javascript.linter.JSLinterConfiguration;
import com.intellij.lang.javascript.linter.JSLinterError;
import com.intellij.lang.javascript.linter.JSLinterInput;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** ESLint runs only once the config files it reads are saved. */
class ToolsEslintTest {
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    // Runs once before all tests, so JavaScript file types are registered before any test needs
    // them.
    JSFileTypesForTests.register();
  }

  /** A document manager that reports the given files as edited but not saved. */
  private static FileDocumentManager modified(Set<VirtualFile> files) {
    return new FileDocumentManager() {
      @Override
      public boolean isFileModified(VirtualFile file) {
        // Membership uses the virtual files' equals, so only the exact files passed in count as
        // modified.
        return files.contains(file);
      }
    };
  }

  @Test
  void unsavedConfigPostponesTheRun() {
    VirtualFile eslintrc = new LightVirtualFile(".eslintrc");
    VirtualFile packageJson = new LightVirtualFile("package.json");
    // The registered service: nothing is edited in the host here, so the run goes ahead.
    assertTrue(EslintUnsavedConfigManager.getInstance(ProjectManager.getInstance().getDefaultProject()).requestRun(List.of(eslintrc)));

    FileDocumentManager documents = modified(Set.of(eslintrc));
    EslintUnsavedConfigManager manager =
      new EslintUnsavedConfigManager(ProjectManager.getInstance().getDefaultProject(), documents);

    // package.json is not edited, so the run goes ahead; adding the edited .eslintrc postpones the
    // whole run.
    assertTrue(manager.requestRun(List.of(packageJson)));
    assertFalse(manager.requestRun(List.of(packageJson, eslintrc)));
  }

  @Test
  void modifiedDirectoryOrInvalidFileDoesNotPostpone() {
    VirtualFile dir = new LightVirtualFile("conf") {
      @Override
      public boolean isDirectory() {
        return true;
      }
    };
    VirtualFile deleted = new LightVirtualFile(".eslintrc.json") {
      @Override
      public boolean isValid() {
        return false;
      }
    };
    EslintUnsavedConfigManager manager =
      new EslintUnsavedConfigManager(ProjectManager.getInstance().getDefaultProject(), modified(Set.of(dir, deleted)));

    // Both files are reported as modified, yet the run goes ahead, because a folder and a file
    // that is no longer valid do not count as unsaved config.
    assertTrue(manager.requestRun(List.of(dir, deleted)));
  }

  /** A file of the disk as the host's virtual file (the stand-in host has no file system of its own). */
  private static VirtualFile onDisk(File file) {
    // Wraps a disk file without caching; equality and hash go by absolute path, so two wrappers of
    // one file match.
    return new VirtualFile() {
      @Override
      public String getName() {
        return file.getName();
      }

      @Override
      public String getPath() {
        return file.getAbsolutePath();
      }

      @Override
      public VirtualFile getParent() {
        File parent = file.getAbsoluteFile().getParentFile();
        // The parent is wrapped anew on each call, and the filesystem root has no parent, which
        // ends upward walks.
        return parent == null ? null : onDisk(parent);
      }

      @Override
      public boolean isDirectory() {
        return file.isDirectory();
      }

      @Override
      public boolean isValid() {
        // Validity is checked live, so a file deleted from disk becomes invalid at once.
        return file.exists();
      }

      @Override
      public VirtualFile findChild(String name) {
        File child = new File(file, name);
        return child.exists() ? onDisk(child) : null;
      }

      @Override
      public boolean equals(Object o) {
        return o instanceof VirtualFile && ((VirtualFile)o).getPath().equals(getPath());
      }

      @Override
      public int hashCode() {
        return getPath().hashCode();
      }
    };
  }

  private static File nodeOnPath() {
    // An unset PATH counts as empty, and the first executable named node in PATH order is used.
    for (String dir : Objects.requireNonNullElse(System.getenv("PATH"), "").split(File.pathSeparator)) {
      File node = new File(dir, "node");
      if (node.canExecute()) return node;
    }
    return null;
  }

  /**
   * An ESLint package whose bin/eslint.js runs the given script body (in Node, with the text read
   * from stdin in {@code text} and the arguments in {@code args}) once stdin ends.
   */
  private static Path fakeEslint(Path dir, String version, String script) throws IOException {
    Path pkg = Files.createDirectories(dir.resolve("eslint"));
    // The version goes into package.json, where the integration can read it; the tests pass
    // 1.10.3.
    Files.writeString(pkg.resolve("package.json"), "{\"name\": \"eslint\", \"version\": \"" + version + "\"}");
    Files.createDirectories(pkg.resolve("bin"));
    // The script body runs only after stdin ends, so it sees the whole text that was piped in.
    Files.writeString(pkg.resolve("bin").resolve("eslint.js"),
                      "let text = ''; const args = process.argv.slice(2);\n" +
                      "process.stdin.on('data', d => text += d);\n" +
                      "process.stdin.on('end', () => {\n" + script + "\n});\n");
    return pkg;
  }

  private static JSLinterAnnotationResult<EslintState> lint(Path dir, EslintState state, String text) throws IOException {
    Path src = Files.createDirectories(dir.resolve("src"));
    // Each call rewrites src/a.js under dir with the given text.
    File file = Files.writeString(src.resolve("a.js"), text).toFile();
    VirtualFile virtualFile = onDisk(file);
    // The proxy answers getVirtualFile with the disk wrapper and returns null for every other
    // method.
    PsiFile psiFile = (PsiFile)Proxy.newProxyInstance(ToolsEslintTest.class.getClassLoader(), new Class<?>[]{PsiFile.class},
                                                      (proxy, method, args) -> "getVirtualFile".equals(method.getName()) ? virtualFile : null);
    Project project = ProjectManager.getInstance().getDefaultProject();
    // The annotator the inspection runs in batch mode, as the descriptor's inspection gets it.
    EslintExternalAnnotator annotator = new EslintInspection().getExternalAnnotatorForBatchInspection();
    // annotate runs the linter directly on the given text and settings, without
    // collectInformation.
    return annotator.annotate(JSLinterInput.create(project, psiFile, text, state));
  }

  private static EslintState.Builder settings(File node, Path eslintPackage) {
    return new EslintState.Builder()
      .setInterpreterRef(NodeJsInterpreterRef.create(new NodeJsLocalInterpreter(node.getPath())))
      .setEslintPackagePath(eslintPackage.toString());
  }

  /** The editor text goes to ESLint on stdin and its checkstyle report comes back as the file's problems. */
  @Test
  void eslintReportBecomesTheFilesProblems(@TempDir Path dir) throws IOException {
    File node = nodeOnPath();
    assumeTrue(node != null, "no Node.js on the PATH");
    Path eslint = fakeEslint(dir, "1.10.3",
      "const line = text.split('\\n').findIndex(l => l.includes('debugger')) + 1;\n" +
      "if (!args.includes('--format=checkstyle') || !args.includes('--stdin')) { console.log('unexpected ' + args.join(' ')); return; }\n" +
      "console.log('<?xml version=\"1.0\" encoding=\"utf-8\"?><checkstyle version=\"4.3\"><file name=\"' + args[args.indexOf('--stdin-filename') + 1] + '\">' +\n" +
      "  '<error line=\"' + line + '\" column=\"3\" severity=\"warning\" message=\"Unexpected debugger statement. (no-debugger)\" /></file></checkstyle>');");

    JSLinterAnnotationResult<EslintState> result = lint(dir, settings(node, eslint).build(), "var a = 1;\n  debugger;\n");

    assertNotNull(result);
    // The message supplier runs only if the assertion fails, which is when the error is not null.
    assertNull(result.getFileLevelError(), () -> result.getFileLevelError().getMessage());
    List<JSLinterError> errors = result.getErrors();
    assertEquals(1, errors.size());
    assertEquals(2, errors.get(0).getRow());
    // ESLint 1.x counts columns from 1
    assertEquals(2, errors.get(0).getColumn());
    assertEquals("Unexpected debugger statement. (no-debugger)", errors.get(0).getDescription());
  }

  /**
   * The registered annotator collects a file of a project on disk and turns what the real ESLint (from npm) finds in it into
   * annotations at their lines and columns; the registered inspection run over the file reports them.
   */
  @Test
  void realEslintReportsTheProblemsOfAFileOnDisk(@TempDir Path dir) throws Exception {
    File node = nodeOnPath();
    assertNotNull(node, "no Node.js on the PATH");
    Path tools = Files.createDirectories(dir.resolve("tools"));
    // Installs ESLint 8.57.1 into tools/node_modules; stderr is merged into stdout so a failed
    // install shows npm's whole output.
    Process npm = new ProcessBuilder("npm", "install", "--no-save", "--no-audit", "--no-fund", "--loglevel=error",
                                     "--prefix", tools.toString(), "eslint@8.57.1").directory(tools.toFile()).redirectErrorStream(true).start();
    // All output is read before waitFor, so npm cannot block on a full pipe.
    String npmOutput = new String(npm.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, npm.waitFor(), npmOutput);
    Path web = Files.createDirectories(dir.resolve("web"));
    // root: true stops ESLint from looking for configs above web; no-debugger is an error and a
    // missing semicolon is a warning.
    Files.writeString(web.resolve(".eslintrc.json"), "{\"root\": true, \"rules\": {\"no-debugger\": \"error\", \"semi\": [\"warn\", \"always\"]}}");
    File file = Files.writeString(Files.createDirectories(web.resolve("src")).resolve("a.js"), "var a = 1\ndebugger;\n").toFile();
    Project project = ProjectManager.getInstance().openProject(web);
    PsiFile psiFile = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(file));

    // the user switches ESLint on in its settings, which the host then saves
    EslintConfiguration configuration = JSLinterConfiguration.getInstance(project, EslintConfiguration.class);
    configuration.setExtendedState(ExtendedLinterState.create(true, settings(node, tools.resolve("node_modules/eslint")).build()));
    // getState performs the save, which applies the pending enabled toggle to the inspection.
    configuration.getState();

    EslintExternalAnnotator annotator =
      ExtensionPointName.<Object>create("com.intellij.externalAnnotator").findExtensionOrFail(EslintExternalAnnotator.class);
    // collectInformation reads the settings saved above, and doAnnotate runs ESLint on what it
    // gathered.
    JSLinterAnnotationResult<EslintState> result = annotator.doAnnotate(annotator.collectInformation(psiFile));
    assertNull(result.getFileLevelError(), () -> result.getFileLevelError().getMessage());
    // document line and column, counted from 0
    assertEquals(List.of("0:9 Missing semicolon. (semi)", "1:0 Unexpected 'debugger' statement. (no-debugger)"),
                 result.getErrors().stream().map(e -> e.getLine() + ":" + e.getColumn() + " " + e.getDescription()).toList());

    // the annotations start at ESLint's line and column (counted from 1), as the editor gets them
    String text = Files.readString(file.toPath());
    List<String> annotations = new ArrayList<>();
    annotator.apply(psiFile, result, new AnnotationHolder() {
      @Override
      public Annotation createAnnotation(@NotNull HighlightSeverity severity, @NotNull TextRange range, String message) {
        String[] before = text.substring(0, range.getStartOffset()).split("\n", -1);
        annotations.add(before.length + ":" + (before[before.length - 1].length() + 1) + " " + severity + " " + message);
        return new Annotation();
      }
    });
    assertEquals(List.of("1:10 WARNING ESLint: Missing semicolon. (semi)", "2:1 ERROR ESLint: Unexpected 'debugger' statement. (no-debugger)"),
                 annotations);

    // the registered inspection run over the file reports the same problems
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Finds the registered localInspection entry whose implementationClass is EslintInspection and
    // lets the registry build it.
    LocalInspectionTool inspection = (LocalInspectionTool)registry.getInstance(registry.getExtensions("com.intellij.localInspection").stream()
      .filter(r -> EslintInspection.class.getName().equals(r.attributes.get("implementationClass"))).findFirst().orElseThrow());
    // false turns off on-the-fly mode.
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(project), psiFile, false);
    psiFile.accept(inspection.buildVisitor(holder, false));
    // The error-level problem comes out as GENERIC_ERROR, while the warning stays WARNING.
    assertEquals(List.of("WARNING ESLint: Missing semicolon. (semi)", "GENERIC_ERROR ESLint: Unexpected 'debugger' statement. (no-debugger)"),
                 holder.getResults().stream().map(p -> p.getHighlightType() + " " + p.getDescriptionTemplate()).toList());
  }

  /** Settings ESLint cannot run with, and a run without a report, become one file-level warning. */
  @Test
  void unusableSettingsOrNoReportWarnAboutTheFile(@TempDir Path dir) throws IOException {
    File node = nodeOnPath();
    assumeTrue(node != null, "no Node.js on the PATH");
    Path eslint = fakeEslint(dir, "1.10.3", "console.error('Cannot find module');");

    JSLinterAnnotationResult<EslintState> relativeRules =
      lint(dir, settings(node, eslint).setAdditionalRulesDirPath("rules").build(), "var a;\n");
    assertEquals("ESLint: please correct path to additional rules directory", relativeRules.getFileLevelError().getMessage());

    // The script writes only to stderr, so there is no report, and the run fails with no problems.
    JSLinterAnnotationResult<EslintState> noReport = lint(dir, settings(node, eslint).build(), "var a;\n");
    assertEquals("Failed to run ESLint", noReport.getFileLevelError().getMessage());
    assertTrue(noReport.getErrors().isEmpty());
  }
}
