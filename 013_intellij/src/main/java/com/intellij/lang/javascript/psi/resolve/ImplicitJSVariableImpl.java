package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.FakePsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A variable that the code implies but does not declare (such as "arguments" or the "use strict"
 * marker of a scope), with its name, type and the element it belongs to.
 */
public class ImplicitJSVariableImpl extends FakePsiElement implements JSNamedElement {
  private final @NotNull String myName;
  private final @Nullable JSType myType;
  private final @NotNull PsiElement myParent;

  public ImplicitJSVariableImpl(@NotNull String name, @Nullable JSType type, @NotNull PsiElement parent) {
    myName = name;
    myType = type;
    myParent = parent;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  public @Nullable JSType getJSType() {
    return myType;
  }

  @Override
  public @NotNull PsiElement getParent() {
    return myParent;
  }

  @Override
  public String toString() {
    return "ImplicitJSVariable:" + myName;
  }
}
