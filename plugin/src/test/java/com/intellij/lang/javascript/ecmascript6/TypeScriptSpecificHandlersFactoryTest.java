package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** References in a TypeScript file on disk, resolved through the TypeScript dialect handlers that the descriptor registers. */
class TypeScriptSpecificHandlersFactoryTest {
  @TempDir
  Path dir;

  @BeforeAll
  static void registerFileTypes() {
    JSFileTypesForTests.register();
  }

  private PsiElement resolve(String text, String reference) throws Exception {
    Path path = Files.writeString(dir.resolve("a.ts"), text);
    PsiFile file = PsiManager.getInstance(ProjectManager.getInstance().openProject(dir))
      .findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    return PsiTreeUtil.getParentOfType(file.findElementAt(text.lastIndexOf(reference)), JSReferenceExpression.class).resolve();
  }

  @Test
  void aMemberOfAnInterfaceResolvesThroughTheQualifiersType() throws Exception {
    PsiElement greet = resolve("interface P { greet(): boolean }\nfunction use(p: P) { return p.greet(); }\n", "greet");
    assertEquals("greet(): boolean", assertInstanceOf(TypeScriptFunctionSignature.class, greet).getText());
  }
}
