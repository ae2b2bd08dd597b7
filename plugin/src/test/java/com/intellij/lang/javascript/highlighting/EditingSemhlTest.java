package com.intellij.lang.javascript.highlighting;

import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import org.junit.jupiter.api.Test;

class EditingSemhlTest {
  private static void dump(PsiElement e, String indent) {
    System.out.println("SEMHL " + indent + e.getClass().getName() + " [" + e.getText() + "]");
    for (PsiElement c = e.getFirstChild(); c != null; c = c.getNextSibling()) dump(c, indent + "  ");
  }

  @Test
  void scratch() {
    PsiFile file = PsiFileFactory.getInstance(ProjectManager.getInstance().getDefaultProject())
      .createFileFromText("a.js", FileTypeRegistry.getInstance().getFileTypeByFileName("a.js"), "function f(p) { var local = p; l: while (1) break l; } var g = 1; class C { m() {} }");
    dump(file, "");
  }
}
