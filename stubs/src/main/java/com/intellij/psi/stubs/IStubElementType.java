// Stand-in for the host: the element type of a node that also lives in the stub tree (indexes).
package com.intellij.psi.stubs;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class IStubElementType<StubT extends StubElement<?>, PsiT extends PsiElement> extends IElementType {
  public IStubElementType(@NotNull String debugName, @Nullable Language language) {
    super(debugName, language);
  }

  /** The name the type is stored under in indexes. */
  public @NotNull String getExternalId() {
    return toString();
  }
}
