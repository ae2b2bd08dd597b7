package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.psi.JSElement;

import org.jetbrains.annotations.NotNull;

/** A member offered in a chooser of members to generate: the element it stands for. */
public class JSChooserElementNode {
  private final JSElement myElement;

  protected JSChooserElementNode(@NotNull JSElement element) {
    myElement = element;
  }

  @NotNull
  public static JSChooserElementNode create(@NotNull JSElement element) {
    return new JSChooserElementNode(element);
  }

  @NotNull
  public JSElement getPsiElement() {
    return myElement;
  }
}
