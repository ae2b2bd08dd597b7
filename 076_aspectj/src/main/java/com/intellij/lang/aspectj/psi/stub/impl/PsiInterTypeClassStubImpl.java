/*
 * Immutable inter-type class stub whose element type is always INTER_TYPE_CLASS; it keeps the two
 * names as passed, either of which may be null.
 */
package com.intellij.lang.aspectj.psi.stub.impl;

import com.intellij.lang.aspectj.parsing.AspectJElementType;
import com.intellij.lang.aspectj.psi.PsiInterTypeClass;
import com.intellij.lang.aspectj.psi.stub.PsiInterTypeClassStub;
import com.intellij.psi.stubs.StubElement;
import org.jetbrains.annotations.Nullable;

public class PsiInterTypeClassStubImpl extends StubBaseWithFlags<PsiInterTypeClass> implements PsiInterTypeClassStub {
  private final String myClassName;
  private final String myName;

  /**
   * The target class name comes before the own name here, the reverse of the getter order, so
   * swapping the arguments exchanges what getName and getClassName return.
   */
  public PsiInterTypeClassStubImpl(StubElement parent, @Nullable String className, @Nullable String name, byte flags) {
    super(parent, AspectJElementType.INTER_TYPE_CLASS, flags);
    myClassName = className;
    myName = name;
  }

  @Override
  @Nullable
  public String getName() {
    return myName;
  }

  @Override
  @Nullable
  public String getClassName() {
    return myClassName;
  }
}
