package com.intellij.lang.javascript.modules;

import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an unresolved reference asks a module for: the name it uses ("readFile" in fs.readFile),
 * the qualifier's name and what that qualifier resolves to, and whether it wants a static or an
 * instance member. The searchers look for modules that export a fitting element.
 */
public abstract class ModuleReferenceInfo {
  /** The name the reference uses: the element to import. */
  @NotNull
  public abstract String getContextName();

  /** The qualifier's name for a qualified reference, null for a plain one. */
  @Nullable
  public abstract String getParentName();

  /** What the qualifier resolves to (empty for a plain reference or an unresolved qualifier). */
  @NotNull
  public abstract Collection<PsiElement> getResolvedParent();

  /** Static or instance member, as the reference uses it. */
  @NotNull
  public abstract JSContext getContext();

  /** Whether an element found in a module can stand for the reference. */
  public abstract boolean isAcceptable(@NotNull PsiElement element);
}
