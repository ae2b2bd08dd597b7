package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A name used as an expression, possibly qualified. */
public interface JSReferenceExpression extends JSExpression, JSReferenceItem, JSElvisOwner, JSPsiReferenceElement {
  /** The expression before the dot, or null for an unqualified name. */
  @Nullable
  JSExpression getQualifier();

  /** The qualifier, as {@link #getQualifier()} (the name some callers use). */
  @Nullable
  default JSExpression getQualifier_2() {
    return getQualifier();
  }

  /** The name referred to, without the qualifier. */
  @Override
  @Nullable
  String getReferenceName();

  @Override
  default boolean hasQualifier() {
    return getQualifier() != null;
  }

  @Override
  @Nullable
  default JSReferenceItem getReferenceItemQualifier() {
    JSExpression qualifier = getQualifier();
    return qualifier instanceof JSReferenceItem ? (JSReferenceItem)qualifier : null;
  }

  /** The name referred to, without the qualifier: the reference name. */
  @Nullable
  default String getReferencedName() {
    return getReferenceName();
  }

  /** The name referred to (as {@link #getReferenceName()}). */
  @Nullable
  default String getName() {
    return getReferenceName();
  }

  /** The name token, or null. */
  @Nullable
  PsiElement getReferenceNameElement();

  /** The element the name resolves to, or null. */
  @Nullable
  PsiElement resolve();

  ResolveResult @NotNull [] multiResolve(boolean incompleteCode);

  /** The range of the referring name within this element. */
  com.intellij.openapi.util.@NotNull TextRange getRangeInElement();

  /** Whether the reference names an XML attribute: its name follows '@' (as in x.@name). */
  default boolean isAttributeReference() {
    PsiElement nameElement = getReferenceNameElement();
    PsiElement previous = nameElement != null ? nameElement.getPrevSibling() : null;
    return previous != null && "@".equals(previous.getText());
  }
}
