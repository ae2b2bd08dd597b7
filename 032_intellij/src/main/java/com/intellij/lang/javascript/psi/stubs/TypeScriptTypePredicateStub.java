package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;

/** The stub of a type predicate. */
public interface TypeScriptTypePredicateStub extends JSStubElement<TypeScriptTypePredicate> {
}
