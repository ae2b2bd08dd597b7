/*
 * Writes two JavaScript files into a temporary directory, opens the directory as a project, runs
 * the import optimizer registered for JavaScript on a.js, and compares the text saved on disk. The
 * expected result keeps the bare side-effect import, drops the unused beta binding, and puts a
 * blank line between the imports and the code.
 */
package com.intellij.lang.javascript.imports;

import com.intellij.lang.ImportOptimizer;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The import optimizer registered for JavaScript, run on a file of a project on disk. */
class ES6ImportOptimizerOnDiskTest {
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    // Runs once before any test, so the JavaScript file types exist when the project is opened.
    JSFileTypesForTests.register();
  }

  @Test
  void aSideEffectImportIsKept(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("i0.js"), "export function alpha() {}\nexport function beta() {}");
    Path path = Files.writeString(dir.resolve("a.js"), "import './side';\nimport {alpha, beta} from './i0';\nalpha();");
    Project project = ProjectManager.getInstance().openProject(dir);
    // The IO file is mapped to its virtual file and then to the PSI file the optimizer works on.
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    // The optimizer is looked up through the importOptimizer extension point for JavaScript rather
    // than constructed directly.
    ImportOptimizer optimizer = new LanguageExtension<ImportOptimizer>("com.intellij.lang.importOptimizer").forLanguage(JavascriptLanguage.INSTANCE);
    // processFile returns the edit as a Runnable; running it inside a write command lets it change
    // the document.
    WriteCommandAction.runWriteCommandAction(project, () -> optimizer.processFile(file).run());
    // The assertion reads the file from disk, so it also checks that the edit was saved.
    assertEquals("import './side';\nimport {alpha} from './i0';\n\nalpha();", Files.readString(path));
  }
}
