/*
 * Base for import executors that keeps the file header in place while an import is added.
 * createImportOrUpdateExisting finds the scope to edit and records its header with
 * FileHeaderKeeper. It then lets the subclass insert or update the import through
 * createImportOrUpdateExistingInner. Afterwards it moves the header, when the keeper allows it,
 * inside an undo-transparent write action.
 */
package com.intellij.lang.javascript.modules.imports;

import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.javascript.inspections.FileHeaderKeeper;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSAddImportExecutorBase implements JSAddImportExecutor {
  @NotNull
  protected final PsiElement myPlace;

  public JSAddImportExecutorBase(@NotNull PsiElement place) {
    myPlace = place;
  }


  @NotNull
  public PsiElement getPlace() {
    return myPlace;
  }

  /**
   * Subclasses may override this to pick another scope; a null result stops the whole import
   * before any edit.
   */
  protected @Nullable PsiElement prepareScopeToAdd(@NotNull PsiElement place, boolean changeImports) {
    return ES6CreateImportUtil.getScopeToAdd(place, changeImports);
  }

  @Override
  public final void createImportOrUpdateExisting(@NotNull JSImportDescriptor descriptor) {
    PsiElement scopeToAdd = prepareScopeToAdd(myPlace, true);
    if (scopeToAdd == null) {
      return;
    }
    FileHeaderKeeper headerkeeper = new FileHeaderKeeper(scopeToAdd);
    createImportOrUpdateExistingInner(descriptor);
    
    // canMove is asked only after the inner edit, so the keeper sees the tree as the subclass left
    // it.
    if (headerkeeper.canMove()) {
      CommandProcessor
        .getInstance()
        .runUndoTransparentAction(() -> WriteAction.run(() -> headerkeeper.moveHeader()));
    }
  }

  protected abstract void createImportOrUpdateExistingInner(@NotNull JSImportDescriptor descriptor);
}
