// Stand-in for the host: a CSS element backed by a stub or by a syntax-tree node; children and parents come from either.
package com.intellij.psi.css.impl.stubs.base;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.NavigationItem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class CssStubElement<T extends StubElement> implements PsiElement, NavigationItem {
  private final T myStub;
  private final ASTNode myNode;

  /**
   * The element type argument is ignored here, unlike the IDE, which keeps it as the element's
   * type.
   */
  public CssStubElement(@NotNull T stub, @NotNull CssStubElementType nodeType) {
    myStub = stub;
    myNode = null;
  }

  public CssStubElement(@NotNull ASTNode node) {
    myStub = null;
    myNode = node;
  }

  public @Nullable T getStub() {
    return myStub;
  }

  @Override
  public @Nullable ASTNode getNode() {
    return myNode;
  }

  @Override
  public @Nullable String getText() {
    return myNode == null ? null : myNode.getText();
  }

  @Override
  public @Nullable PsiElement getParent() {
    if (myStub != null) {
      StubElement<?> parent = myStub.getParentStub();
      return parent == null ? null : parent.getPsi();
    }
    ASTNode parent = myNode.getTreeParent();
    return parent == null ? null : parent.getPsi();
  }

  private List<PsiElement> children(TokenSet filter) {
    List<PsiElement> result = new ArrayList<>();
    if (myStub != null) {
      for (Object child : myStub.getChildrenStubs()) {
        StubElement<?> stub = (StubElement<?>)child;
        if (filter == null || filter.contains(stub.getStubType())) result.add(stub.getPsi());
      }
    }
    else {
      for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        if (filter == null || filter.contains(child.getElementType())) result.add(child.getPsi());
      }
    }
    return result;
  }

  @Override
  public PsiElement @NotNull [] getChildren() {
    return children(null).toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public @Nullable PsiElement getFirstChild() {
    List<PsiElement> children = children(null);
    return children.isEmpty() ? null : children.get(0);
  }

  public <E extends PsiElement> E @NotNull [] getStubOrPsiChildren(@NotNull TokenSet filter, E @NotNull [] array) {
    return children(filter).toArray(array);
  }

  public <E extends PsiElement> E @NotNull [] getStubOrPsiChildren(@NotNull TokenSet filter, @NotNull ArrayFactory<? extends E> factory) {
    List<PsiElement> children = children(filter);
    E[] result = factory.create(children.size());
    return children.toArray(result);
  }

  /**
   * Only the direct parent is tested here, while the IDE searches further up the ancestors.
   */
  public @Nullable <E extends PsiElement> E getStubOrPsiParentOfType(@NotNull Class<E> parentClass) {
    PsiElement parent = getParent();
    return parentClass.isInstance(parent) ? parentClass.cast(parent) : null;
  }
}
