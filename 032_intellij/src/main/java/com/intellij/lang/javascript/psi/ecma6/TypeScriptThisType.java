package com.intellij.lang.javascript.psi.ecma6;

/** The 'this' type; it is its own reference, to the enclosing class. */
public interface TypeScriptThisType extends TypeScriptType, com.intellij.psi.PsiReference {
}
