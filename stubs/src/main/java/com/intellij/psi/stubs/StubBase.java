// Stand-in for the host: the base of stub tree nodes; a stub joins its parent's children.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class StubBase<T extends PsiElement> implements StubElement<T> {
  private final StubElement<?> myParent;
  private final IElementType myType;
  private final List<StubElement<?>> myChildren = new ArrayList<>();

  protected StubBase(@Nullable StubElement parent, @NotNull IElementType elementType) {
    myParent = parent;
    myType = elementType;
    if (parent instanceof StubBase) {
      ((StubBase<?>)parent).myChildren.add(this);
    }
    else if (parent instanceof PsiFileStubImpl) {
      parent.getChildrenStubs().add(this);
    }
  }

  @Override
  public @Nullable IStubElementType getStubType() {
    return myType instanceof IStubElementType ? (IStubElementType)myType : null;
  }

  @Override
  public @Nullable StubElement<?> getParentStub() {
    return myParent;
  }

  @Override
  public @NotNull List<StubElement<?>> getChildrenStubs() {
    return myChildren;
  }

  /** The stub's place in a pre-order walk of its stub tree, the root being 0. */
  public int getStubId() {
    StubElement<?> root = this;
    while (root.getParentStub() != null) root = root.getParentStub();
    int[] counter = {0};
    return indexOf(root, counter);
  }

  private int indexOf(StubElement<?> node, int[] counter) {
    if (node == this) return counter[0];
    for (StubElement<?> child : node.getChildrenStubs()) {
      counter[0]++;
      int found = indexOf(child, counter);
      if (found >= 0) return found;
    }
    return -1;
  }

  /** No PSI is built from stubs here. */
  @Override
  public T getPsi() {
    return null;
  }
}
