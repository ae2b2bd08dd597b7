package com.intellij.lang.typescript.psi;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiPolyVariantReference;

/** A (qualified) entity name referring to a namespace or its member. */
public interface TypeScriptEntityName extends JSElement, PsiPolyVariantReference {
}
