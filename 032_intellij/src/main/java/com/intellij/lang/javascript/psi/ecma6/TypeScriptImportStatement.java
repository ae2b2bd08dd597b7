/*
 * Exposes both kinds of right-hand side an import-equals declaration can take, an external module
 * reference or an entity name, and the lookups that find what the import points to.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.psi.PsiElement;

import java.util.Collection;

/** The 'import x = ...' declaration: binds a name to a module or an entity. */
public interface TypeScriptImportStatement extends JSStatement, JSQualifiedNamedElement, JSAttributeListOwner {
  /**
   * This is the require("...") form of the right-hand side.
   */
  TypeScriptExternalModuleReference getExternalModuleReference();

  /**
   * This is the dotted entity name form of the right-hand side.
   */
  TypeScriptEntityName getInternalModuleReference();

  Collection<? extends PsiElement> findReferencedElements();

  JSExpression findReferenceExpression();
}
