package com.intellij.lang.javascript.modules.imports;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A name that can be imported to a place: the element it stands for and, where known, how it is imported. */
public interface JSImportCandidate {
  /** The name the import brings in. */
  @NotNull
  String getName();

  /** The element imported; null where the candidate is known only by its import. */
  @Nullable
  PsiElement getElement();

  /** How the candidate is imported (module and names); null where there is nothing to import from. */
  @Nullable
  JSImportDescriptor getDescriptor();

  /** Candidates of higher priority are offered first. */
  int getPriority();

  /** The file of the element. */
  default @Nullable VirtualFile getElementFile() {
    return PsiUtilCore.getVirtualFile(getElement());
  }
}
