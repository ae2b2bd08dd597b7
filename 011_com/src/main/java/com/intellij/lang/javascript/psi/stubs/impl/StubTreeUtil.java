package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IStubFileElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/** Moves between neighbouring stubs of a stub tree. */
public final class StubTreeUtil {
  private StubTreeUtil() {
  }

  /** The stub right after this one under the same parent, or null. */
  @Nullable
  public static StubElement<?> getNextSibling(@NotNull StubElement<?> stub) {
    return sibling(stub, 1);
  }

  /** The stub right before this one under the same parent, or null. */
  @Nullable
  public static StubElement<?> getPrevSibling(@NotNull StubElement<?> stub) {
    return sibling(stub, -1);
  }

  /** The first later sibling whose type is in the filter, or null. */
  @Nullable
  public static StubElement<?> getNextSibling(@NotNull StubElement<?> stub, @NotNull TokenSet filter) {
    for (StubElement<?> next = getNextSibling(stub); next != null; next = getNextSibling(next)) {
      if (filter.contains(next.getStubType())) return next;
    }
    return null;
  }

  /** The first child stub whose type is in the filter, or null. */
  @Nullable
  public static StubElement<?> findChildStubByType(@NotNull StubElement<?> stub, @NotNull TokenSet filter) {
    for (StubElement<?> child : stub.getChildrenStubs()) {
      if (filter.contains(child.getStubType())) return child;
    }
    return null;
  }

  /** The language of the file the stub tree was built for, or null. */
  @Nullable
  public static Language getJSLanguage(@NotNull StubElement<?> stub) {
    StubElement<?> root = stub;
    while (root.getParentStub() != null) root = root.getParentStub();
    PsiElement file = root.getPsi();
    return file != null ? file.getLanguage() : null;
  }

  /**
   * Whether the stub that a stub of this node would hang under is itself made: the nearest ancestor node of a stub element type
   * answers through its type's own rule, a file whose type keeps stubs answers yes; with no such ancestor there is no parent stub.
   */
  public static boolean checkParentStubShouldCreate(@NotNull ASTNode node) {
    for (ASTNode parent = node.getTreeParent(); parent != null; parent = parent.getTreeParent()) {
      IElementType type = parent.getElementType();
      if (type instanceof JSStubElementType) return ((JSStubElementType<?, ?>)type).shouldCreateStub(parent);
      if (type instanceof IStubElementType || type instanceof IStubFileElementType) return true;
    }
    return false;
  }

  @Nullable
  private static StubElement<?> sibling(@NotNull StubElement<?> stub, int step) {
    StubElement<?> parent = stub.getParentStub();
    if (parent == null) return null;
    List<StubElement<?>> children = parent.getChildrenStubs();
    int own = children.indexOf(stub);
    int index = own + step;
    return own >= 0 && index >= 0 && index < children.size() ? children.get(index) : null;
  }
}
