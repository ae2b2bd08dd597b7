package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.PsiElement;

import java.util.Collection;

/** The 'export as namespace N' declaration of a module. */
public interface TypeScriptGlobalModuleExportDeclaration extends JSStatement {
  Collection<PsiElement> getModules();
}
