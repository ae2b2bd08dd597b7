package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSVariable;

/** A variable declared in a typed file. */
public interface TypeScriptVariable extends JSVariable {
  boolean isConst();
}
