/*
 * Immutable aspect stub: the constructor fixes the element type to ASPECT, keeps both names as
 * given (either may be null) and passes the deprecation byte to the base.
 */
package com.intellij.lang.aspectj.psi.stub.impl;

import com.intellij.lang.aspectj.parsing.AspectJElementType;
import com.intellij.lang.aspectj.psi.PsiAspect;
import com.intellij.lang.aspectj.psi.stub.PsiAspectStub;
import com.intellij.psi.stubs.StubElement;
import org.jetbrains.annotations.Nullable;

public class PsiAspectStubImpl extends StubBaseWithFlags<PsiAspect> implements PsiAspectStub {
  private final String myName;
  private final String myQualifiedName;

  public PsiAspectStubImpl(StubElement parent, @Nullable String name, @Nullable String qualifiedName, byte flags) {
    // ASPECT here matches the type that PsiAspectImpl's stub constructor uses.
    super(parent, AspectJElementType.ASPECT, flags);
    myName = name;
    myQualifiedName = qualifiedName;
  }

  @Override
  @Nullable
  public String getName() {
    return myName;
  }

  @Override
  @Nullable
  public String getQualifiedName() {
    return myQualifiedName;
  }
}
