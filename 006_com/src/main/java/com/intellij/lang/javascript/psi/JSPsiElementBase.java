package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiNamedElement;

import org.jetbrains.annotations.Nullable;

/** The base of named JavaScript elements, declared in the source or implied by it. */
public interface JSPsiElementBase extends PsiNamedElement {
  /** The namespace the element is declared in, null when it has none. */
  @Nullable
  JSQualifiedName getNamespace();

  /** The name qualified by the element's namespace. */
  @Nullable
  String getQualifiedName();

  boolean isDeprecated();

  boolean isNamespaceExplicitlyDeclared();

  /** Whether the element is exported by name: its attribute list carries the export modifier. */
  default boolean isExported() {
    com.intellij.lang.javascript.psi.ecmal4.JSAttributeList list = this instanceof com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner
      ? ((com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner)this).getAttributeList() : null;
    return list != null && list.hasModifier(com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.ModifierType.EXPORT);
  }

  /** Whether the element is its module's default export (export default ...); elements that declare no export answer false. */
  default boolean isExportedWithDefault() {
    return false;
  }

  /** The namespace the element is declared in, as a type with its context. */
  @org.jetbrains.annotations.NotNull
  JSNamespace getJSNamespace();

  /** Whether the element belongs to instances or to the class itself. */
  default @org.jetbrains.annotations.Nullable com.intellij.lang.javascript.psi.types.JSContext getJSContext() {
    return com.intellij.lang.javascript.index.JSSymbolUtil.getContext(this);
  }

  /** The access of the element's attribute list; public when it has none. */
  default com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.AccessType getAccessType() {
    com.intellij.lang.javascript.psi.ecmal4.JSAttributeList list = this instanceof com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner
      ? ((com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner)this).getAttributeList() : null;
    return list != null ? list.getAccessType() : com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.AccessType.PUBLIC;
  }
}
