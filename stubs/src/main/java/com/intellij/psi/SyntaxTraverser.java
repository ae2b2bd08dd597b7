// Stand-in for the host: walks a PSI tree depth first.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class SyntaxTraverser<T> {
  private final T myRoot;

  private SyntaxTraverser(T root) {
    myRoot = root;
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

  /** The elements of the tree, the root first, that are of the given class. */
  public @NotNull <C> List<C> filter(@NotNull Class<C> aClass) {
    List<C> result = new ArrayList<>();
    if (myRoot instanceof PsiElement) collect((PsiElement)myRoot, aClass, result);
    return result;
  }

  private static <C> void collect(PsiElement element, Class<C> aClass, List<C> result) {
    if (aClass.isInstance(element)) result.add(aClass.cast(element));
    for (PsiElement child : element.getChildren()) collect(child, aClass, result);
  }
}
