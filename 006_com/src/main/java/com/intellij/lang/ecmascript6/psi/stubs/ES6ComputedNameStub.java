/*
 * Declares the two names a computed property name keeps in its stub, so they can be answered
 * without the syntax tree.
 */
package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

import org.jetbrains.annotations.Nullable;

/** The stub of a computed property name. */
public interface ES6ComputedNameStub extends JSStubElement<ES6ComputedName> {
  @Nullable
  String getExpressionAsPropertyName();

  @Nullable
  String getExpressionAsReferenceName();
}
