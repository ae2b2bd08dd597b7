package com.intellij.lang.javascript.psi;

/** A named element of a syntax tree: a JavaScript element with a name. */
public interface JSPsiNamedElementBase extends JSPsiElementBase, JSElement {
  /** How the element is shown in lists (its name and location); null where it has none. */
  default @org.jetbrains.annotations.Nullable com.intellij.navigation.ItemPresentation getPresentation() {
    return null;
  }
}
