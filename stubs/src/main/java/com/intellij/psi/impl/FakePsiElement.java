// Stand-in for the host: a PSI element that stands for something outside the syntax tree; it shows itself by its name.
package com.intellij.psi.impl;

import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class FakePsiElement implements PsiElement, ItemPresentation {
  public @Nullable String getName() {
    return null;
  }

  @Override
  public @Nullable String getPresentableText() {
    return getName();
  }

  @Override
  public @Nullable Icon getIcon(boolean open) {
    return null;
  }

  public @Nullable ItemPresentation getPresentation() {
    return this;
  }

  public void navigate(boolean requestFocus) {
  }
}
