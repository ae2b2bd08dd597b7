// Stand-in for the host: a Structure view node over a PSI element, whose children its subclass gives.
package com.intellij.ide.structureView.impl.common;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.Collection;

/**
 * Children are getChildrenBase copied into an array; getIcon gives null here, where the IDE asks
 * the element for its icon.
 */
public abstract class PsiTreeElementBase<T extends PsiElement> implements StructureViewTreeElement, ItemPresentation {
  private final T myValue;

  protected PsiTreeElementBase(T psiElement) {
    myValue = psiElement;
  }

  public @NotNull ItemPresentation getPresentation() {
    return this;
  }

  public @Nullable T getElement() {
    return myValue;
  }

  @Override
  public T getValue() {
    return myValue;
  }

  public abstract @NotNull Collection<StructureViewTreeElement> getChildrenBase();

  @Override
  public StructureViewTreeElement @NotNull [] getChildren() {
    return getChildrenBase().toArray(new StructureViewTreeElement[0]);
  }

  @Override
  public @Nullable Icon getIcon(boolean open) {
    return null;
  }
}
