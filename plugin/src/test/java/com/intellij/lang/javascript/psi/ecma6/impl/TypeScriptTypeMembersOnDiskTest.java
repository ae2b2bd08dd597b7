package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Members of an interface and of an object type, reached through a value of the type in a TypeScript file on disk. */
class TypeScriptTypeMembersOnDiskTest {
  @Test
  void aPropertySignatureIsFoundThroughTheQualifiersTypeAndAMissingNameIsNot(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    String text = "interface P { name: string; greet(): boolean }\nfunction use(p: P) { let x = p.name; let z = p.missing; }\n" +
                  "let o: { a: number; b?: string } = { a: 1 };\nlet w = o.a;\n";
    Path path = Files.writeString(dir.resolve("a.ts"), text);
    PsiFile file = PsiManager.getInstance(ProjectManager.getInstance().openProject(dir))
      .findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));

    assertEquals("name: string", assertInstanceOf(TypeScriptPropertySignature.class, resolve(file, text, "p.name")).getText());
    assertNull(resolve(file, text, "p.missing"));
    assertEquals("a: number", resolve(file, text, "o.a").getText());
  }

  private static com.intellij.psi.PsiElement resolve(PsiFile file, String text, String reference) {
    return PsiTreeUtil.getParentOfType(file.findElementAt(text.indexOf(reference) + 2), JSReferenceExpression.class).resolve();
  }
}
