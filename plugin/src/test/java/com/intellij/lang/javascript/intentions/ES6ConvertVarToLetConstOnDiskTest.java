/*
 * Writes a script into a temporary directory and opens that directory as a project. It runs a
 * registered inspection's visitor over every element of the file, then applies one named quick fix
 * per problem, each inside a write command, and reads the file back from disk. Each test compares
 * that disk text with the rewrite it expects.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The registered inspections' problems carry their fixes, and applying them rewrites the file on disk. */
class ES6ConvertVarToLetConstOnDiskTest {
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    // Registered before any file is looked up, so a.js resolves to the JavaScript file type.
    JSFileTypesForTests.register();
  }

  @Test
  void theReportedFixesGiveConstToAFixedVariableAndLetToAReassignedOne(@TempDir Path dir) throws Exception {
    // the first statement takes the fix to const, the second the fix to let, as a user picks them from each problem
    assertEquals("const rate = 2;\nlet sum = 0;\nsum = sum + rate;\n",
                 applyFixes(dir, "ES6ConvertVarToLetConst", "var rate = 2;\nvar sum = 0;\nsum = sum + rate;\n",
                            "Convert 'var' to 'const'", "Convert 'var' to 'let'"));
  }

  @Test
  void theRequireFixWritesAnImport(@TempDir Path dir) throws Exception {
    // A single problem whose fix turns the const require into a default import.
    assertEquals("import fs from 'fs';", applyFixes(dir, "ES6ConvertRequireIntoImport", "const fs = require('fs');", "Convert 'require()' into 'import'"));
  }

  @Test
  void theBitwiseFixWritesTheLogicalOperator(@TempDir Path dir) throws Exception {
    // One problem, on the single &.
    assertEquals("var user = {};\nif (user.admin && user.active) {}\n",
                 applyFixes(dir, "JSBitwiseOperatorUsage", "var user = {};\nif (user.admin & user.active) {}\n", "Replace with '&&'"));
  }

  @Test
  void insertAwaitWritesAwaitBeforeEachCall(@TempDir Path dir) throws Exception {
    String save = "async function save(n) { return n; }\n";
    // Two problems, one for each unawaited call, and each takes its own "Insert await" fix.
    assertEquals(save + "async function run() { await save(1); return 1 + await save(2); }\n",
                 applyFixes(dir, "ES6MissingAwait", save + "async function run() { save(1); return 1 + save(2); }\n", "Insert await", "Insert await"));
  }

  /** The file's text after the fix of each problem of the registered inspection, one picked name per problem in order. */
  private static String applyFixes(Path dir, String shortName, String text, String... picked) throws Exception {
    // The file is always named a.js, whatever the inspection.
    Path path = Files.writeString(dir.resolve("a.js"), text);
    // Opened on the temp directory, so the file lies inside the project and can be found through
    // LocalFileSystem and PsiManager.
    Project project = ProjectManager.getInstance().openProject(dir);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    LocalInspectionTool inspection = registry.getExtensions("com.intellij.localInspection").stream()
      .filter(r -> shortName.equals(r.attributes.get("shortName"))).map(r -> (LocalInspectionTool)registry.getInstance(r))
      .findFirst().orElseThrow();
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(project), file, true);
    PsiElementVisitor visitor = inspection.buildVisitor(holder, true);
    // Visits the file's descendants, which excludes the file itself. Problems follow the order of
    // this traversal, and the picked names must follow that order.
    for (PsiElement element : PsiTreeUtil.findChildrenOfType(file, PsiElement.class)) element.accept(visitor);
    List<ProblemDescriptor> problems = holder.getResults();
    // The number of problems must equal the number of picked names, so an extra or missing report
    // fails before any fix runs.
    assertEquals(picked.length, problems.size());
    for (int i = 0; i < picked.length; i++) {
      ProblemDescriptor problem = problems.get(i);
      String name = picked[i];
      // The fix is picked by its display name among the problem's fixes, and a missing name
      // throws. In the first test, rate gets const and sum, which is reassigned, gets let.
      LocalQuickFix fix = List.of(problem.getFixes()).stream().filter(f -> f.getName().equals(name)).findFirst().orElseThrow();
      // Each fix changes PSI, so it runs in its own write command, in problem order.
      WriteCommandAction.runWriteCommandAction(project, () -> fix.applyFix(project, problem));
    }
    // Read from disk rather than from PSI, so the assertion checks the text the file was left
    // with.
    return Files.readString(path);
  }
}
