package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The base of the stubbed types of class-like declarations; token sets find their instances by
 * this class.
 */
public abstract class JSClassElementTypeBase<PsiT extends JSClass, StubT extends StubElement<?>> extends JSStubElementType<StubT, PsiT> {
  public JSClassElementTypeBase(@NonNls @NotNull String debugName) {
    super(debugName);
  }
}
