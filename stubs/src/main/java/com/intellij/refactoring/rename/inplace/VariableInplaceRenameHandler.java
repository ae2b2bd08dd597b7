// Stand-in for the host: the rename handler that renames local symbols in place.
package com.intellij.refactoring.rename.inplace;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the IntelliJ Platform handler, which accepts elements it can rename in place, isAvailable
 * here always reports false.
 */
public class VariableInplaceRenameHandler {
  protected boolean isAvailable(PsiElement element, Editor editor, PsiFile file) {
    return false;
  }

  protected @Nullable VariableInplaceRenamer createRenamer(@NotNull PsiElement elementToRename, Editor editor) {
    return elementToRename instanceof PsiNamedElement ? new VariableInplaceRenamer(elementToRename, editor) : null;
  }

  public @Nullable InplaceRefactoring doRename(@NotNull PsiElement elementToRename, Editor editor, DataContext dataContext) {
    VariableInplaceRenamer renamer = createRenamer(elementToRename, editor);
    return renamer != null && renamer.performInplaceRename() ? renamer : null;
  }
}
