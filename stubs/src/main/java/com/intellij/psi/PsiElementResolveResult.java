// Stand-in for the host: a resolve result holding one element.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * Results compare by identity here; IntelliJ's class defines equality by element and validity.
 */
public class PsiElementResolveResult implements ResolveResult {
  private final PsiElement myElement;
  private final boolean myValid;

  public PsiElementResolveResult(@NotNull PsiElement element) {
    this(element, true);
  }

  public PsiElementResolveResult(@NotNull PsiElement element, boolean validResult) {
    myElement = element;
    myValid = validResult;
  }

  @Override
  public @NotNull PsiElement getElement() {
    return myElement;
  }

  @Override
  public boolean isValidResult() {
    return myValid;
  }

  public static ResolveResult @NotNull [] createResults(@NotNull Collection<? extends PsiElement> elements) {
    return elements.stream().map(PsiElementResolveResult::new).toArray(ResolveResult[]::new);
  }

  public static ResolveResult @NotNull [] createResults(PsiElement @NotNull ... elements) {
    return createResults(java.util.Arrays.asList(elements));
  }
}
