package com.intellij.lang.javascript.presentable;

import com.intellij.lang.javascript.psi.JSPsiElementBase;

import org.jetbrains.annotations.NotNull;

/**
 * Words a named JavaScript element for the user.
 */
public class JSNamedElementPresenter {
  private final JSPsiElementBase myElement;

  public JSNamedElementPresenter(@NotNull JSPsiElementBase element) {
    myElement = element;
  }

  /** The element's own name, without qualifier; empty for an element without a name. */
  @NotNull
  public String getShortName() {
    String name = myElement.getName();
    return name != null ? name : "";
  }
}
