package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A qualified name in a static or instance context, as a type.
 */
public interface JSNamespace extends JSType {
  default @Nullable JSQualifiedName getQualifiedName() {
    return null;
  }

  /** Whether the name is local to a scope rather than global. */
  default boolean isLocal() {
    return false;
  }

  default @Nullable PsiElement getLocalScope() {
    return null;
  }

  default @NotNull JSContext getJSContext() {
    return JSContext.UNKNOWN;
  }

  default @NotNull JSTypeContext getTypeContext() {
    return JSTypeContext.fromJSContext(getJSContext());
  }

  /** This name in the given context; this one when the context cannot change. */
  default @NotNull JSNamespace copyWithTypeContext(@NotNull JSTypeContext typeContext) {
    return this;
  }

  /** Whether the named type has Function among its bases. */
  default boolean inheritsFunction() {
    return false;
  }

  default boolean isExplicitlyDeclared() {
    return getSource().isExplicitlyDeclared();
  }

  /** Whether the type stands for the declaration itself. */
  default boolean isDeclaration() {
    return false;
  }
}
