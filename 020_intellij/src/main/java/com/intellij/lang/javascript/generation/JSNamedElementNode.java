package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.psi.JSNamedElement;

import org.jetbrains.annotations.NotNull;

/** A member offered by a generate handler: the named element it stands for. */
public class JSNamedElementNode {
  private final JSNamedElement myElement;

  public JSNamedElementNode(@NotNull JSNamedElement element) {
    myElement = element;
  }

  @NotNull
  public JSNamedElement getPsiElement() {
    return myElement;
  }
}
