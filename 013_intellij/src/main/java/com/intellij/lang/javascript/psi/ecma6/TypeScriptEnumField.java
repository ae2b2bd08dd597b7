package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSExpression;
import org.jetbrains.annotations.Nullable;
import com.intellij.lang.javascript.psi.JSVariable;

/** A member of an enum declaration. */
public interface TypeScriptEnumField extends JSVariable, com.intellij.lang.javascript.psi.JSField {
  EnumConstantValue getConstantValue();

  TypeScriptEnum getOwner();

  /** The initializer, from the stub where there is one. */
  @Nullable
  JSExpression getInitializerOrStub();
}
