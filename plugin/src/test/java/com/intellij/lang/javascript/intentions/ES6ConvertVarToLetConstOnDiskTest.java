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

/** The registered var-to-let/const inspection's problems carry its fixes, and applying them rewrites the file on disk. */
class ES6ConvertVarToLetConstOnDiskTest {
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  @Test
  void theReportedFixesGiveConstToAFixedVariableAndLetToAReassignedOne(@TempDir Path dir) throws Exception {
    Path path = Files.writeString(dir.resolve("a.js"), "var rate = 2;\nvar sum = 0;\nsum = sum + rate;\n");
    Project project = ProjectManager.getInstance().openProject(dir);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    LocalInspectionTool inspection = registry.getExtensions("com.intellij.localInspection").stream()
      .filter(r -> "ES6ConvertVarToLetConst".equals(r.attributes.get("shortName"))).map(r -> (LocalInspectionTool)registry.getInstance(r))
      .findFirst().orElseThrow();
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(project), file, true);
    PsiElementVisitor visitor = inspection.buildVisitor(holder, true);
    for (PsiElement element : PsiTreeUtil.findChildrenOfType(file, PsiElement.class)) element.accept(visitor);
    List<ProblemDescriptor> problems = holder.getResults();
    assertEquals(2, problems.size());
    // the first statement takes the fix to const, the second the fix to let, as a user picks them from each problem
    String[] picked = {"Convert 'var' to 'const'", "Convert 'var' to 'let'"};
    for (int i = 0; i < picked.length; i++) {
      ProblemDescriptor problem = problems.get(i);
      String name = picked[i];
      LocalQuickFix fix = List.of(problem.getFixes()).stream().filter(f -> f.getName().equals(name)).findFirst().orElseThrow();
      WriteCommandAction.runWriteCommandAction(project, () -> fix.applyFix(project, problem));
    }
    assertEquals("const rate = 2;\nlet sum = 0;\nsum = sum + rate;\n", Files.readString(path));
  }
}
