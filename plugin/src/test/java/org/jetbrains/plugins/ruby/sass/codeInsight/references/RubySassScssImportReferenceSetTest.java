package org.jetbrains.plugins.ruby.sass.codeInsight.references;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A missing Rails import is created beside the importing file as a partial with its double extension. */
class RubySassScssImportReferenceSetTest {
  private static FileReference[] references(String path, String importingFile) {
    VirtualFile virtualFile = importingFile == null ? null : new VirtualFile() {
      @Override public String getName() { return importingFile; }
      @Override public String getPath() { return "/app/assets/stylesheets/" + importingFile; }
    };
    PsiFile file = new PsiFile() {
      @Override public VirtualFile getVirtualFile() { return virtualFile; }
    };
    PsiElement element = new PsiElement() {
      @Override public PsiFile getContainingFile() { return file; }
      @Override public String getText() { return "\"" + path + "\""; }
    };
    return new RubySassScssImportReferenceSet(element, path, TextRange.from(1, path.length())).getAllReferences();
  }

  @Test
  void fileToCreateTakesTheImportersExtensionAndAnUnderscore() {
    FileReference[] references = references("partials/buttons", "main.css.scss");
    assertEquals(2, references.length);
    assertEquals("partials", references[0].getFileNameToCreate());
    assertEquals("_buttons.css.scss", references[1].getFileNameToCreate());

    assertEquals("_buttons.sass", references("buttons.sass", "main.css.scss")[0].getFileNameToCreate());
    assertEquals("_buttons.scss", references("_buttons.scss", "main.css.scss")[0].getFileNameToCreate());
    assertEquals("buttons", references("buttons", null)[0].getFileNameToCreate(), "without the importer's file no extension is added");
  }
}
