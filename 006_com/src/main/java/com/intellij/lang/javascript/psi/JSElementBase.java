package com.intellij.lang.javascript.psi;

/** The base of JavaScript elements that declare a name in a namespace. */
public interface JSElementBase extends JSNamedElementBase, JSElement {
  /** Whether a declaration makes a class, an interface or neither. */
  enum ClassOrInterface {
    NONE, CLASS, INTERFACE
  }

  /** Whether the element is exported by name: its attribute list carries the export modifier. */
  default boolean isExported() {
    com.intellij.lang.javascript.psi.ecmal4.JSAttributeList list = this instanceof com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner
      ? ((com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner)this).getAttributeList() : null;
    return list != null && list.hasModifier(com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.ModifierType.EXPORT);
  }

  /** Whether the element is its module's default export: it stands right inside an export default. */
  default boolean isExportedWithDefault() {
    return getParent() instanceof com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
  }

  boolean isNamespaceExplicitlyDeclared();

  /** Whether the element belongs to instances or to the class itself, or null. */
  @org.jetbrains.annotations.Nullable
  com.intellij.lang.javascript.psi.types.JSContext getJSContext();
}
