package com.intellij.lang.typescript.psi;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiElement;

import java.util.Collection;

/** The 'require("...")' part of an import-equals declaration. */
public interface TypeScriptExternalModuleReference extends JSElement {
  Collection<PsiElement> multiResolve();

  String getReferenceText();

  /** The node of the quoted module name, or null. */
  @org.jetbrains.annotations.Nullable
  com.intellij.lang.ASTNode findReferenceNode();
}
