// Stand-in for the host: the CDI plug-in's bean declared by an annotated member.
package com.intellij.cdi.beans;

import com.intellij.psi.PsiMember;
import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public abstract class AbstractCdiBeanDescriptor<T extends PsiMember> implements CdiBeanDescriptor<T> {
  private final T myAnnotatedItem;

  protected AbstractCdiBeanDescriptor(@NotNull T annotatedItem) {
    myAnnotatedItem = annotatedItem;
  }

  public @NotNull T getAnnotatedItem() {
    return myAnnotatedItem;
  }

  @Override
  public T getIdentifyingElement() {
    return myAnnotatedItem;
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && Objects.equals(myAnnotatedItem, ((AbstractCdiBeanDescriptor<?>)o).myAnnotatedItem);
  }

  @Override
  public int hashCode() {
    return myAnnotatedItem.hashCode();
  }
}
