// Stand-in for the host: a node of a stub tree with its type and its index in the tree.
package com.intellij.psi.stubs;

import com.intellij.psi.tree.IElementType;

public abstract class ObjectStubBase<T> {
  public abstract IElementType getStubType();

  public abstract int getStubId();
}
