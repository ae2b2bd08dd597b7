package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.impl.JSDestructuringElementImpl;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a destructuring element ({@code const {a, b} = value}): it keeps only the flags; the pattern is in its child
 * stubs. Its element is built over the stub under the stub's element type.
 */
public class JSDestructuringElementStubImpl<PsiT extends JSDestructuringElement> extends JSStubBase<PsiT> {
  public JSDestructuringElementStubImpl(PsiT psi, StubElement parent, @NotNull IStubElementType elementType, int flags) {
    super(psi, parent, elementType, flags);
  }

  public JSDestructuringElementStubImpl(StubInputStream dataStream, StubElement parent, @NotNull IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  @SuppressWarnings("unchecked")
  public PsiT createPsi() {
    return (PsiT)new JSDestructuringElementImpl<>(this, getStubType());
  }
}
