// Stand-in for the host: walks a PSI tree depth first.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class SyntaxTraverser<T> {
  private final T myRoot;
  private List<T> myRoots;
  private com.intellij.openapi.util.Condition<? super T> myForceIgnore;

  private SyntaxTraverser(T root) {
    myRoot = root;
  }

  /** A traverser of several trees, one after another. */
  public @NotNull SyntaxTraverser<T> withRoots(@NotNull Iterable<? extends T> roots) {
    SyntaxTraverser<T> result = new SyntaxTraverser<>(null);
    result.myRoots = new ArrayList<>();
    for (T root : roots) result.myRoots.add(root);
    return result;
  }

  private List<T> roots() {
    return myRoots != null ? myRoots : java.util.Collections.singletonList(myRoot);
  }

  /** Walks over AST nodes. */
  public static @NotNull AstApi astApi() {
    return new AstApi();
  }

  public static final class AstApi {
    /** The ancestors of the node, nearest first. */
    public @NotNull List<com.intellij.lang.ASTNode> parents(@NotNull com.intellij.lang.ASTNode node) {
      List<com.intellij.lang.ASTNode> result = new ArrayList<>();
      for (com.intellij.lang.ASTNode parent = node.getTreeParent(); parent != null; parent = parent.getTreeParent()) result.add(parent);
      return result;
    }
  }

  public static @NotNull SyntaxTraverser<PsiElement> psiTraverser() {
    return new SyntaxTraverser<>(null);
  }

  public static @NotNull SyntaxTraverser<PsiElement> psiTraverser(PsiElement root) {
    return new SyntaxTraverser<>(root);
  }

  public @NotNull SyntaxTraverser<T> withRoot(T root) {
    return new SyntaxTraverser<>(root);
  }

  /** The direct children of the element, in order. */
  public @NotNull com.intellij.util.containers.JBIterable<T> children(@NotNull T element) {
    java.util.List<T> result = new ArrayList<>();
    if (element instanceof PsiElement) {
      for (PsiElement child : ((PsiElement)element).getChildren()) {
        @SuppressWarnings("unchecked") T t = (T)child;
        result.add(t);
      }
    }
    return com.intellij.util.containers.JBIterable.from(result);
  }

  /** The same traverser that does not go below the nodes the condition accepts. */
  public @NotNull SyntaxTraverser<T> forceIgnore(@NotNull com.intellij.openapi.util.Condition<? super T> condition) {
    SyntaxTraverser<T> result = new SyntaxTraverser<>(myRoot);
    result.myRoots = myRoots;
    result.myForceIgnore = condition;
    return result;
  }

  /** The elements of the tree, the root first, that are of the given class. */
  public @NotNull <C> Found<C> filter(@NotNull Class<C> aClass) {
    Found<C> result = new Found<>();
    for (T root : roots()) if (root instanceof PsiElement) collect((PsiElement)root, aClass, result, true);
    return result;
  }

  @SuppressWarnings("unchecked")
  private <C> void collect(PsiElement element, Class<C> aClass, List<C> result, boolean isRoot) {
    if (aClass.isInstance(element)) result.add(aClass.cast(element));
    // the root itself is always gone through; the condition keeps the walk out of the nodes below it
    if (!isRoot && myForceIgnore != null && myForceIgnore.value((T)element)) return;
    for (PsiElement child : element.getChildren()) collect(child, aClass, result, false);
  }

  /** What a filter found, in tree order. */
  public static final class Found<C> extends ArrayList<C> {
    public @org.jetbrains.annotations.Nullable C first() {
      return isEmpty() ? null : get(0);
    }

    /** The non-null results of the function, in order. */
    public <R> com.intellij.util.containers.@NotNull JBIterable<R> filterMap(@NotNull com.intellij.util.Function<? super C, ? extends R> function) {
      return com.intellij.util.containers.JBIterable.from(this).filterMap(function);
    }

    public @NotNull List<C> toList() {
      return new ArrayList<>(this);
    }

    public com.intellij.util.containers.@NotNull JBIterable<C> filter(@NotNull com.intellij.openapi.util.Condition<? super C> condition) {
      return com.intellij.util.containers.JBIterable.from(this).filter(condition);
    }

    public <R> com.intellij.util.containers.@NotNull JBIterable<R> transform(@NotNull com.intellij.util.Function<? super C, ? extends R> function) {
      return com.intellij.util.containers.JBIterable.from(this).transform(function);
    }
  }

  public final Api api = new Api();

  /** How the traverser sees the tree's nodes. */
  public static final class Api {
    public final com.intellij.util.Function<PsiElement, com.intellij.psi.tree.IElementType> TO_TYPE =
      e -> e == null || e.getNode() == null ? null : e.getNode().getElementType();

    public @NotNull com.intellij.openapi.util.TextRange rangeOf(@NotNull PsiElement element) {
      return element.getTextRange();
    }
  }

  /** The root and every node below it, parents first. */
  public @NotNull com.intellij.util.containers.JBIterable<T> preOrderDfsTraversal() {
    List<PsiElement> result = new ArrayList<>();
    for (T root : roots()) if (root instanceof PsiElement) collect((PsiElement)root, PsiElement.class, result, true);
    @SuppressWarnings("unchecked") List<T> items = (List<T>)result;
    return com.intellij.util.containers.JBIterable.from(items);
  }

  public @NotNull com.intellij.util.containers.JBIterable<T> traverse() {
    return preOrderDfsTraversal();
  }
}
