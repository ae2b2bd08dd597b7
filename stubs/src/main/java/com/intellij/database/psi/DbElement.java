// Stand-in for the host: an element of the database tool's PSI.
package com.intellij.database.psi;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface DbElement extends PsiElement {
  default @Nullable VirtualFile getVirtualFile() {
    return null;
  }
}
