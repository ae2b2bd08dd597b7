// Stand-in for the host: a PSI element backed either by a stub (from indexes) or by a syntax-tree node.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps either a stub or a syntax-tree node, fixed at construction; unlike the platform class, a
 * stub-backed element here never loads its syntax tree, so getText, getTextRange, getParent and
 * the sibling and child lookups give null or an empty array (getTextOffset gives 0), while
 * getStubOrPsiChildren still reads the stub's children.
 */
public class StubBasedPsiElementBase<T extends StubElement> implements PsiElement {
  private final T myStub;
  private final IElementType myElementType;
  private final ASTNode myNode;

  public StubBasedPsiElementBase(@NotNull T stub, @NotNull IStubElementType nodeType) {
    myStub = stub;
    myElementType = nodeType;
    myNode = null;
  }

  public StubBasedPsiElementBase(@NotNull T stub, @NotNull IElementType nodeType) {
    myStub = stub;
    myElementType = nodeType;
    myNode = null;
  }

  public StubBasedPsiElementBase(@NotNull ASTNode node) {
    myStub = null;
    myElementType = node.getElementType();
    myNode = node;
  }

  public @Nullable T getStub() {
    return myStub;
  }

  public @NotNull IElementType getElementType() {
    return myElementType;
  }

  /**
   * The platform's getNode never gives null: it loads the file's syntax tree and binds this
   * element to its node, whereas here an element built from a stub keeps null for good.
   */
  @Override
  public @Nullable ASTNode getNode() {
    return myNode;
  }

  @Override
  public @Nullable PsiElement getParent() {
    ASTNode parent = myNode == null ? null : myNode.getTreeParent();
    return parent == null ? null : parent.getPsi();
  }

  @Override
  public @Nullable PsiElement getFirstChild() {
    ASTNode child = myNode == null ? null : myNode.getFirstChildNode();
    return child == null ? null : child.getPsi();
  }

  @Override
  public @Nullable PsiElement getNextSibling() {
    ASTNode next = myNode == null ? null : myNode.getTreeNext();
    return next == null ? null : next.getPsi();
  }

  @Override
  public @Nullable PsiElement getPrevSibling() {
    ASTNode prev = myNode == null ? null : myNode.getTreePrev();
    return prev == null ? null : prev.getPsi();
  }

  @Override
  public PsiElement @NotNull [] getChildren() {
    java.util.List<PsiElement> result = new java.util.ArrayList<>();
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) result.add(child);
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public @Nullable String getText() {
    return myNode == null ? null : myNode.getText();
  }

  @Override
  public int getTextOffset() {
    return myNode == null ? 0 : myNode.getStartOffset();
  }

  @Override
  public @Nullable com.intellij.openapi.util.TextRange getTextRange() {
    return myNode == null ? null : com.intellij.openapi.util.TextRange.from(myNode.getStartOffset(), myNode.getTextLength());
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myElementType + ")";
  }

  protected @Nullable <C> C findChildByClass(@NotNull Class<C> aClass) {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) return aClass.cast(child);
    }
    return null;
  }

  protected @NotNull <C> C findNotNullChildByClass(@NotNull Class<C> aClass) {
    C child = findChildByClass(aClass);
    if (child == null) throw new IllegalStateException("No child of " + aClass.getName() + " in " + this);
    return child;
  }

  protected @NotNull <C> C notNullChild(@Nullable C child) {
    if (child == null) throw new IllegalStateException("A mandatory child is missing in " + this);
    return child;
  }

  /** The stub when the element is backed by one. */
  public @Nullable T getGreenStub() {
    return myStub;
  }

  protected @Nullable PsiElement findChildByType(@NotNull IElementType type) {
    ASTNode child = myNode == null ? null : myNode.findChildByType(type);
    return child == null ? null : child.getPsi();
  }

  protected @Nullable PsiElement findChildByType(@NotNull com.intellij.psi.tree.TokenSet types) {
    ASTNode child = myNode == null ? null : myNode.findChildByType(types);
    return child == null ? null : child.getPsi();
  }

  protected @NotNull PsiElement findNotNullChildByType(@NotNull com.intellij.psi.tree.TokenSet types) {
    return notNullChild(findChildByType(types));
  }

  /** The first child of the given type, taken from the stub when there is one. */
  @SuppressWarnings("unchecked")
  public @Nullable <Psi extends PsiElement> Psi getStubOrPsiChild(@NotNull IElementType elementType) {
    java.util.List<PsiElement> children = stubOrPsiChildren(com.intellij.psi.tree.TokenSet.create(elementType));
    return children.isEmpty() ? null : (Psi)children.get(0);
  }

  public <Psi extends PsiElement> Psi @NotNull [] getStubOrPsiChildren(@NotNull IElementType elementType,
                                                                       @NotNull com.intellij.util.ArrayFactory<? extends Psi> f) {
    return getStubOrPsiChildren(com.intellij.psi.tree.TokenSet.create(elementType), f);
  }

  @SuppressWarnings("unchecked")
  public <Psi extends PsiElement> Psi @NotNull [] getStubOrPsiChildren(@NotNull com.intellij.psi.tree.TokenSet filter,
                                                                       @NotNull com.intellij.util.ArrayFactory<? extends Psi> f) {
    java.util.List<PsiElement> children = stubOrPsiChildren(filter);
    Psi[] result = f.create(children.size());
    for (int i = 0; i < result.length; i++) result[i] = (Psi)children.get(i);
    return result;
  }

  /** The children of the given types in an array of the given array's component type. */
  @SuppressWarnings("unchecked")
  public <Psi extends PsiElement> Psi @NotNull [] getStubOrPsiChildren(@NotNull com.intellij.psi.tree.TokenSet filter, Psi @NotNull [] array) {
    java.util.List<PsiElement> children = stubOrPsiChildren(filter);
    Psi[] result = (Psi[])java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), children.size());
    for (int i = 0; i < result.length; i++) result[i] = (Psi)children.get(i);
    return result;
  }

  private java.util.List<PsiElement> stubOrPsiChildren(@NotNull com.intellij.psi.tree.TokenSet filter) {
    java.util.List<PsiElement> result = new java.util.ArrayList<>();
    if (myStub != null) {
      for (StubElement<?> child : ((StubElement<?>)myStub).getChildrenStubs()) {
        if (filter.contains(child.getStubType())) result.add(child.getPsi());
      }
    }
    else if (myNode != null) {
      for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        if (filter.contains(child.getElementType()) && child.getPsi() != null) result.add(child.getPsi());
      }
    }
    return result;
  }
}
