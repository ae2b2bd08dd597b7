/*
 * Contract for named declarations that also carry a dotted qualified name, an optional namespace,
 * an access level, a deprecation flag, a context, and whether they declare a class or an
 * interface.
 */
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.types.JSContext;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;

import org.jetbrains.annotations.Nullable;

public interface JSQualifiedNamedElement extends JSNamedElement, JSPsiElementBase, JSElementBase {
  String getQualifiedName();

  /**
   * This can be null, so callers must handle an element without a namespace.
   */
  @Nullable
  JSQualifiedName getNamespace();

  boolean isNamespaceExplicitlyDeclared();

  @Nullable
  JSAttributeList.AccessType getAccessType();

  boolean isDeprecated();

  /**
   * This can be null, so callers must handle an element whose context is not known.
   */
  @Nullable
  JSContext getJSContext();

  /** Whether the declaration makes a class, an interface or neither. */
  @NotNull
  JSElementBase.ClassOrInterface isClassOrInterface();
}
