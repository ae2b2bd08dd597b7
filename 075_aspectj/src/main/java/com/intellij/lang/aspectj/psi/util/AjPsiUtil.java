/*
 * Static helpers for AspectJ PSI. They resolve the class an inter-type declaration targets,
 * collect the direct children of one type, tell whether an element sits in an injected fragment
 * hosted inside an inter-type declaration, and recognise aspects either by PSI type or by
 * annotation. Only the interface light class carries shared state, kept in the PSI cached-value
 * store of that interface.
 */
package com.intellij.lang.aspectj.psi.util;

import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.lang.aspectj.psi.PsiAspect;
import com.intellij.lang.aspectj.psi.PsiInterTypeDeclaration;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A set of utility methods for AJC project model
 */
public class AjPsiUtil {
  /**
   * Fully qualified name, so annotation-style classes marked with this annotation count as aspects
   * as well as native aspect declarations.
   */
  private static final String ASPECT_ANNOTATION = "org.aspectj.lang.annotation.Aspect";

  private AjPsiUtil() {
  }

  @Nullable
  public static PsiClass getContainingClass(@NotNull PsiInterTypeDeclaration declaration) {
    final PsiClass aClass = declaration.getInterTypeReference().getReferencedClass();
    // An interface target is replaced by a light class built from it; any other resolved class is
    // returned as is, and an unresolved reference gives null.
    if (aClass != null && aClass.isInterface()) {
      return getPseudoImplClass(aClass);
    }
    return aClass;
  }

  @NotNull
  private static PsiClass getPseudoImplClass(@NotNull final PsiClass anInterface) {
    // The cached entry depends only on the interface, so repeated calls return the same light
    // class until the interface changes, after which a fresh one is built on the next call.
    return CachedValuesManager.getCachedValue(anInterface, () -> CachedValueProvider.Result.create(new PseudoImplLightClass(anInterface), anInterface));
  }

  @Nullable
  public static PsiElement getContainingClassIdentifier(@NotNull PsiInterTypeDeclaration declaration) {
    final PsiClass refClass = declaration.getInterTypeReference().getReferencedClass();
    // Unlike getContainingClass there is no interface substitution here: this is the identifier of
    // the referenced class itself.
    return refClass != null ? refClass.getNameIdentifier() : null;
  }

  @NotNull
  public static <T extends PsiElement> List<T> getChildrenOfType(@NotNull PsiElement element, @NotNull final Class<T> aClass) {
    final List<T> result = new LinkedList<>();
    // Only direct children are walked, in sibling order and not recursively; an element without
    // matching children yields an empty list.
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) {
        @SuppressWarnings("unchecked") final T t = (T)child;
        result.add(t);
      }
    }
    return result;
  }


  public static boolean isInjectionInsideInterType(@NotNull PsiElement element) {
    final SearchScope useScope = element.getUseScope();
    if (useScope instanceof LocalSearchScope) {
      PsiElement[] elements = ((LocalSearchScope)useScope).getScope();
      // Only a local use scope made of exactly one file can be an injected fragment; any other
      // scope shape returns false.
      if (elements.length == 1 && elements[0] instanceof PsiFile) {
        final InjectedLanguageManager injectionManager = InjectedLanguageManager.getInstance(element.getProject());
        if (injectionManager.isInjectedFragment((PsiFile)elements[0])) {
          PsiLanguageInjectionHost host = injectionManager.getInjectionHost(element);
          // Climbs from the host up its parents, so the answer is true when any enclosing element
          // is an inter-type declaration.
          return PsiTreeUtil.getParentOfType(host, PsiInterTypeDeclaration.class) != null;
        }
      }
    }
    return false;
  }

  public static boolean isAspect(@Nullable PsiElement element) {
    // A null element fails both instanceof tests and gives false; the false argument checks only
    // annotations on the class itself, not inherited ones.
    return element instanceof PsiAspect ||
           element instanceof PsiClass && AnnotationUtil.isAnnotated((PsiClass)element, ASPECT_ANNOTATION, false);
  }
}
