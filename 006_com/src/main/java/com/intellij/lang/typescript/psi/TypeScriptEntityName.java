package com.intellij.lang.typescript.psi;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiPolyVariantReference;
import org.jetbrains.annotations.Nullable;

/** A (qualified) entity name referring to a namespace or its member. */
public interface TypeScriptEntityName extends JSElement, PsiPolyVariantReference {
  /** The last name of the entity name. */
  @Nullable
  String getReferencedName();

  /** The entity name before the last dot, or null. */
  @Nullable
  TypeScriptEntityName getQualifier();

  @Nullable
  JSReferenceExpression getNamespaceElement();

  boolean shouldCheckReferences();

  boolean isAttributeReference();

  JSExpression replace(JSExpression other);
}
