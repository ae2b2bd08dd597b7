package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;

/** The stub of a type predicate. */
public interface TypeScriptTypePredicateStub extends JSStubElement<TypeScriptTypePredicate> {
  /** The name before `is`, as in `x is string`. */
  String getParameterName();
}
