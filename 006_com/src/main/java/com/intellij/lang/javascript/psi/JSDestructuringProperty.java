package com.intellij.lang.javascript.psi;

/** A property of an object destructuring pattern: `{a, b: c, ...r}`. */
public interface JSDestructuringProperty extends JSElement {
  String getName();

  /** True for the rest element, ...r. */
  boolean isRest();

  /** What the property's value is bound to: a variable or a nested pattern. */
  @org.jetbrains.annotations.Nullable
  JSInitializerOwner getDestructuringElement();

  /**
   * Binds the property's value to a variable of the given name: {@code {a}} becomes {@code {a: name}}, {@code {a: b}}
   * becomes {@code {a: name}}. Returns the property now in the tree.
   */
  default JSDestructuringProperty setDestructuringElementName(@org.jetbrains.annotations.NotNull String name) {
    JSDestructuringProperty created = com.intellij.lang.javascript.psi.impl.JSChangeUtil.createStatementPsiFromTextWithContext(
      "var {" + getName() + ": " + name + "} = x;", this, JSDestructuringProperty.class);
    return created == null ? this : (JSDestructuringProperty)replace(created);
  }
}
