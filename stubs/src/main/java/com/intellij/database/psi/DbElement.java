// Stand-in for the host: an element of the database tool's PSI.
package com.intellij.database.psi;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface DbElement extends PsiElement, com.intellij.database.model.DasObject {
  /** The data source the element belongs to. */
  @org.jetbrains.annotations.NotNull DbDataSource getDataSource();

  /** The model object (or data source) behind the element. */
  @org.jetbrains.annotations.Nullable Object getDelegate();

  default boolean isWritable() {
    return true;
  }

  default @Nullable VirtualFile getVirtualFile() {
    return null;
  }
}
