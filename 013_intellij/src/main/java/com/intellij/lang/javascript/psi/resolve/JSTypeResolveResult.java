package com.intellij.lang.javascript.psi.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * A type name as it resolved: the qualified name it stands for and the elements that declare it
 * (none when the name did not resolve).
 */
public class JSTypeResolveResult {
  private final String myQualifiedName;
  private final Collection<? extends PsiElement> myElements;
  @Nullable private final GlobalSearchScope myResolveScope;

  public JSTypeResolveResult(@NotNull String qualifiedName, @Nullable Collection<? extends PsiElement> elements) {
    myQualifiedName = qualifiedName;
    myElements = elements == null ? List.of() : elements;
    myResolveScope = null;
  }

  /** A name resolved to where it is declared only: the scope to look the qualified name up in, no declaring elements. */
  public JSTypeResolveResult(@NotNull String qualifiedName, @Nullable GlobalSearchScope resolveScope) {
    myQualifiedName = qualifiedName;
    myElements = List.of();
    myResolveScope = resolveScope;
  }

  /** The scope to look the qualified name up in, when the name was resolved to a scope; else null. */
  public @Nullable GlobalSearchScope getResolveScope() {
    return myResolveScope;
  }

  public @NotNull String getQualifiedName() {
    return myQualifiedName;
  }

  public @NotNull Collection<? extends PsiElement> getElements() {
    return myElements;
  }

  public boolean hasElements() {
    return !myElements.isEmpty();
  }
}
