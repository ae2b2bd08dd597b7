package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.psi.JSNamedElement;

import org.jetbrains.annotations.NotNull;

/** A member offered by a generate handler: the named element it stands for. */
public class JSNamedElementNode extends JSChooserElementNode {
  public JSNamedElementNode(@NotNull JSNamedElement element) {
    super(element);
  }

  @NotNull
  @Override
  public JSNamedElement getPsiElement() {
    return (JSNamedElement)super.getPsiElement();
  }
}
