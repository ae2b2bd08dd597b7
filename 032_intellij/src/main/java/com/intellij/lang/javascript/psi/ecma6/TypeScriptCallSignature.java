package com.intellij.lang.javascript.psi.ecma6;

/** A call signature, or a construct signature when written with 'new'. */
public interface TypeScriptCallSignature extends TypeScriptFunctionSignature {
  boolean hasNew();
}
