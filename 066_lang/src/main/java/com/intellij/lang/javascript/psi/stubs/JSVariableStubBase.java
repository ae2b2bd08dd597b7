package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSVariable;

public interface JSVariableStubBase<T extends JSVariable> extends JSQualifiedStub<T>, JSStubElement<T> {
  /**
   * Not annotated for nullability; isTypeExplicitlyDeclared is a separate flag.
   */
  String getTypeString();

  boolean isTypeExplicitlyDeclared();

  boolean isConst();

  boolean hasInitializer();

  String getLiteralOrReferenceInitializerText();

  boolean isHasBlockScope();

  boolean hasBlockScope();

  /** True when the initializer is kept in the stub tree as well. */
  boolean keepsInitializerStub();
}
