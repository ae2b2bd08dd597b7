// Stand-in for the host: finds elements again by their position in the stub tree (no stub trees here).
package com.intellij.psi;

import com.intellij.psi.impl.source.PsiFileWithStubSupport;
import com.intellij.psi.stubs.IStubElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PsiAnchor {
  /** The index of the element's stub in its file's stub tree, or -1. */
  public static int calcStubIndex(@NotNull StubBasedPsiElement<?> psi) {
    return -1;
  }

  /** The element whose stub has the index in the file's stub tree, or null. */
  public static @Nullable PsiElement restoreFromStubIndex(PsiFileWithStubSupport fileImpl, int index,
                                                          @NotNull com.intellij.psi.tree.IElementType elementType, boolean throwIfNull) {
    return null;
  }
}
