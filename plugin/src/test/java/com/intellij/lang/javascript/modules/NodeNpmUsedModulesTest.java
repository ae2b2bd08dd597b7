/*
 * Finds NpmUsedModulesInstalledInspection among the registered local inspections and builds its
 * visitor over a ProblemsHolder. It then feeds that visitor hand-built from clauses for a file
 * parsed from import lines and reads back the problems. Each clause answers only what the visitor
 * is given: its file, project, module text, references and a node whose one child is the module
 * string literal. A webpack alias is set on the shared default project in one test, and
 * clearConfig removes it after every test. The static name helpers are checked on their own.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.buildTools.webpack.WebPackConfig;
import com.intellij.lang.javascript.buildTools.webpack.WebPackConfigManager;
import com.intellij.lang.javascript.buildTools.webpack.WebPackOutput;
import com.intellij.lang.javascript.buildTools.webpack.WebPackResolve;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.TestElements;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The npm module inspection as the descriptor registers it, run over the imports of files the program's parser builds. */
class NodeNpmUsedModulesTest {
  /**
   * The default project is shared across all tests, and the webpack configuration is kept on it.
   */
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  @AfterEach
  void clearConfig() {
    // Without this reset, the lib alias set in localInvalidAliasedAndNodeCoreModulesAreNotReported
    // would stay on the shared project and change later results.
    WebPackConfigManager.getInstance(project).setConfig(null);
  }

  /** Runs the descriptor's inspection over the from clauses of imports of these modules, in a file the program's parser builds. */
  private List<ProblemDescriptor> inspect(String... modules) {
    return inspect(PsiReference.EMPTY_ARRAY, modules);
  }

  /**
   * orElseThrow fails with NoSuchElementException when no registered inspection is of this class.
   * The parsed file provides only the containing file. The visitor sees the hand-made clauses, not
   * the parser's own nodes, and every clause gets the same references array.
   */
  private List<ProblemDescriptor> inspect(PsiReference[] references, String... modules) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    NpmUsedModulesInstalledInspection inspection = registry.getExtensions("com.intellij.localInspection").stream()
      .map(registry::getInstance).filter(NpmUsedModulesInstalledInspection.class::isInstance)
      .map(NpmUsedModulesInstalledInspection.class::cast).findFirst().orElseThrow();
    StringBuilder text = new StringBuilder();
    // Module arguments carry their quotes, so "'lodash/fp'" becomes the line import m from
    // 'lodash/fp';.
    for (String module : modules) text.append("import m from ").append(module).append(";\n");
    PsiFile file = PsiFileFactory.getInstance(project)
      .createFileFromText("main.js", FileTypeRegistry.getInstance().getFileTypeByFileName("main.js"), text.toString());
    // The third argument marks the run as on the fly, matching the true passed to buildVisitor.
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(project), file, true);
    JSElementVisitor visitor = (JSElementVisitor)inspection.buildVisitor(holder, true);
    for (String module : modules) {
      // the from clause as the parser makes it: its module text, the given references, the string literal as its one child
      ASTNode literal = TestElements.of(ASTNode.class, Map.of("getPsi", TestElements.of(PsiElement.class, Map.of("getText", module))));
      visitor.visitES6FromClause(TestElements.of(ES6FromClause.class, Map.of(
        "getContainingFile", file, "getProject", project, "getReferenceText", module, "getReferences", references,
        "getNode", TestElements.of(ASTNode.class, Map.of("getChildren", new ASTNode[]{literal})))));
    }
    // Problems come back in the order they were registered, which is the order of the modules
    // given.
    return holder.getResults();
  }

  @Test
  void anImportOfAModuleNothingInstallsOffersToInstallIt() {
    // With no references, nothing resolves, so the module counts as not installed.
    List<ProblemDescriptor> problems = inspect("'lodash/fp'");
    assertEquals(1, problems.size());
    ProblemDescriptor problem = problems.get(0);
    assertEquals("Module is not installed", problem.getDescriptionTemplate());
    assertEquals(ProblemHighlightType.GENERIC_ERROR_OR_WARNING, problem.getHighlightType());
    // the problem sits on the module string, not on the whole from clause
    assertEquals("'lodash/fp'", problem.getPsiElement().getText());
  }

  /** A file on disk as the host's virtual file: its name, folder and parents. */
  private static VirtualFile onDisk(File file) {
    return new VirtualFile() {
      @Override public String getName() { return file.getName(); }
      @Override public String getPath() { return file.getPath(); }
      @Override public boolean isDirectory() { return file.isDirectory(); }
      @Override public boolean isValid() { return file.exists(); }
      @Override public VirtualFile getParent() { return file.getParentFile() == null ? null : onDisk(file.getParentFile()); }
      @Override public boolean equals(Object o) { return o instanceof VirtualFile && getPath().equals(((VirtualFile)o).getPath()); }
      @Override public int hashCode() { return getPath().hashCode(); }
    };
  }

  @Test
  void aModuleInstalledUnderNodeModulesButListedNowhereIsReportedAsSuch(@TempDir File dir) throws Exception {
    File main = new File(dir, "node_modules/lodash/fp.js");
    // Both calls return true only in a fresh directory, so the assertion also guards the setup.
    assertTrue(main.getParentFile().mkdirs() && main.createNewFile());
    PsiFile resolvedFile = TestElements.of(PsiFile.class, Map.of("getVirtualFile", onDisk(main)));
    PsiElement resolved = TestElements.of(PsiElement.class, Map.of("isValid", true, "getContainingFile", resolvedFile));
    // One reference that resolves into node_modules/lodash, with no package.json anywhere to list
    // lodash, turns the result into installed but unlisted.
    List<ProblemDescriptor> problems = inspect(new PsiReference[]{TestElements.of(PsiReference.class, Map.of("resolve", resolved))}, "'lodash/fp'");
    assertEquals(List.of("Module is installed but not listed in package.json"),
                 problems.stream().map(ProblemDescriptor::getDescriptionTemplate).toList());
  }

  @Test
  void localInvalidAliasedAndNodeCoreModulesAreNotReported() {
    // The alias key lib$ is expected to cover the bare import 'lib' and no other path.
    WebPackConfigManager.getInstance(project)
      .setConfig(new WebPackConfig(new WebPackResolve(Map.of("lib$", "./src/lib"), null, List.of(), null), new WebPackOutput()));
    // Five different reasons: './a' is relative, 'b@1' is not installable (see 251), 'lib' is the
    // alias, and 'fs/promises' and 'path' are Node core modules, including a core module's
    // subpath.
    assertEquals(List.of(), inspect("'./a'", "'b@1'", "'lib'", "'fs/promises'", "'path'"));
  }

  @Test
  void theModuleNameIsThePackageOfTheImportPath() {
    // The quotes are stripped and the first path segment is kept, or the first two when the name
    // starts with an @ scope. A relative path is returned whole.
    assertEquals("lodash", NpmUsedModulesInstalledInspection.getModuleName("'lodash/fp'"));
    assertEquals("@scope/pkg", NpmUsedModulesInstalledInspection.getModuleName("@scope/pkg/sub/x"));
    assertEquals("../up/x", NpmUsedModulesInstalledInspection.getModuleName("../up/x"));
    // A leading @ marks a scope and passes, while an @ later in the name, a space or a relative
    // path makes the name not installable.
    assertFalse(NpmUsedModulesInstalledInspection.notInstallableModuleName("@scope/pkg"));
    assertTrue(NpmUsedModulesInstalledInspection.notInstallableModuleName("pkg@1"));
    assertTrue(NpmUsedModulesInstalledInspection.notInstallableModuleName("a b"));
    assertTrue(NpmUsedModulesInstalledInspection.notInstallableModuleName("./x"));
    assertTrue(NpmUsedModulesInstalledInspection.notInstallableModuleName("../"));
  }
}
