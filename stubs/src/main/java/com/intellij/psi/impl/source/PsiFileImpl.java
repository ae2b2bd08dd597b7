// Stand-in for the host: the base of the PSI files built from a syntax tree or from stubs.
package com.intellij.psi.impl.source;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.stubs.StubElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PsiFileImpl extends com.intellij.openapi.util.UserDataHolderBase implements PsiFile {
  /** The file's stub when it is loaded from indexes; none here. */
  public @Nullable StubElement<?> getStub() {
    return null;
  }

  /** The element type whose builder makes the file's stubs; none here. */
  public @Nullable com.intellij.psi.tree.IStubFileElementType<?> getElementTypeForStubBuilder() {
    return null;
  }

  /** The file's stub tree when it is loaded from indexes; none here. */
  public @Nullable com.intellij.psi.stubs.StubTree getStubTree() {
    return null;
  }

  public @Nullable StubElement<?> getGreenStub() {
    return null;
  }

  /** The first child of the file of that class, or null. */
  public <T> @Nullable T findChildByClass(@NotNull Class<T> aClass) {
    for (PsiElement child : getChildren()) {
      if (aClass.isInstance(child)) return aClass.cast(child);
    }
    return null;
  }
}
