// Stand-in for the host: a node of a stub tree (a light copy of the PSI kept in indexes).
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface StubElement<T extends PsiElement> {
  @Nullable IElementType getStubType();

  @Nullable StubElement<?> getParentStub();

  @NotNull List<StubElement<?>> getChildrenStubs();

  T getPsi();

  /** The elements of the child stubs of the given type, in order. */
  default <E extends PsiElement> E @NotNull [] getChildrenByType(@NotNull IElementType elementType, @NotNull com.intellij.util.ArrayFactory<? extends E> factory) {
    java.util.List<E> result = new java.util.ArrayList<>();
    for (StubElement<?> child : getChildrenStubs()) {
      if (child.getStubType() == elementType) {
        @SuppressWarnings("unchecked") E psi = (E)child.getPsi();
        result.add(psi);
      }
    }
    return result.toArray(factory.create(result.size()));
  }

  /** The elements of the child stubs whose type is in the set, in order. */
  default <E extends PsiElement> E @NotNull [] getChildrenByType(@NotNull com.intellij.psi.tree.TokenSet filter, @NotNull com.intellij.util.ArrayFactory<? extends E> factory) {
    java.util.List<E> result = new java.util.ArrayList<>();
    for (StubElement<?> child : getChildrenStubs()) {
      if (filter.contains(child.getStubType())) {
        @SuppressWarnings("unchecked") E psi = (E)child.getPsi();
        result.add(psi);
      }
    }
    return result.toArray(factory.create(result.size()));
  }

  /** The element of the nearest parent stub whose element is of the class, or null. */
  default <E extends PsiElement> @Nullable E getParentStubOfType(@NotNull Class<E> parentClass) {
    for (StubElement<?> parent = getParentStub(); parent != null; parent = parent.getParentStub()) {
      PsiElement psi = parent.getPsi();
      if (parentClass.isInstance(psi)) return parentClass.cast(psi);
    }
    return null;
  }

  /** The first child stub of the given type, or null. */
  @SuppressWarnings("unchecked")
  default <S extends StubElement<?>> @Nullable S findChildStubByType(@NotNull IElementType elementType) {
    for (StubElement<?> child : getChildrenStubs()) {
      if (child.getStubType() == elementType) return (S)child;
    }
    return null;
  }
}
