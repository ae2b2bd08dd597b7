package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import org.jetbrains.annotations.Nullable;

/** The stub of a from clause: the module text it names. */
public interface ES6FromClauseStub extends JSStubElement<ES6FromClause> {
  /** The module text without quotes, or null. */
  @Nullable
  String getReferenceText();
}
