package com.intellij.lang.javascript.psi.stubs;

import com.intellij.psi.PsiNamedElement;

/** A property named by a string literal (a literal type, an enum value, a key expression) rather than declared by name. */
public interface TypeScriptLiteralBasedPropertyElement extends PsiNamedElement {
}
