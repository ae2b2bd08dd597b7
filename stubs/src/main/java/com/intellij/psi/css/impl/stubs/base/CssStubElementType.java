// Stand-in for the host: the element type of a stub-backed CSS element.
package com.intellij.psi.css.impl.stubs.base;

import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public abstract class CssStubElementType<S extends StubElement<P>, P extends PsiElement> extends IElementType {
  protected CssStubElementType(@NotNull String debugName) {
    super(debugName, null);
  }
}
