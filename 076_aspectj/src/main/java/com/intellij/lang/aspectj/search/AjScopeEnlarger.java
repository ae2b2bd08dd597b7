/*
 * Widens the use scope of elements so that AspectJ files weaving inter-type declarations into a
 * class are searched as well. Type parameters of classes and private members get a files scope
 * built from InterTypeDeclarationIndex entries for the class name. Elements injected inside an
 * inter-type declaration get the scope of the AspectJ file that hosts the injection. getScope
 * picks the case and returns null when there is nothing to add. The platform hook and the static
 * search method both go through it.
 */
package com.intellij.lang.aspectj.search;

import com.intellij.lang.aspectj.index.file.InterTypeDeclarationIndex;
import com.intellij.lang.aspectj.psi.PsiAspectJFile;
import com.intellij.lang.aspectj.psi.util.PsiInterTypeTreeUtil;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.PsiTypeParameterListOwner;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.UseScopeEnlarger;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Enlarges search scope for type parameters, private members and injections declared in ITD.
 */
public class AjScopeEnlarger extends UseScopeEnlarger {
  /**
   * Returns additional search scope for the given element.
   *
   * @param element element to process
   * @return additional search scope or {@code null}
   */
  @Nullable
  public SearchScope getAdditionalUseScope(@NotNull PsiElement element) {
    // While indexes are unavailable, getScope throws IndexNotReadyException, and the hook reports
    // no extra scope instead of failing.
    try {
      return getScope(element);
    } catch (IndexNotReadyException e) {
      return null;
    }
  }

  @Nullable
  private static SearchScope getScope(PsiElement element) {
    // Type parameters owned by methods return null; only class-level ones are widened.
    if (element instanceof PsiTypeParameter) {
      final PsiTypeParameterListOwner owner = ((PsiTypeParameter) element).getOwner();
      return owner instanceof PsiClass ? classScope((PsiClass) owner) : null;
    }
    // A private member without a containing class reaches classScope with null and gets no extra
    // scope.
    if (element instanceof PsiMember && ((PsiMember) element).hasModifierProperty(PsiModifier.PRIVATE)) {
      return classScope(((PsiMember) element).getContainingClass());
    }
    // This check runs last, so type parameters and private members take the class-based path even
    // when they sit inside an injection.
    if (PsiInterTypeTreeUtil.isInjectionInsideInterType(element)) {
      return injectionScope(element);
    }
    return null;
  }

  @Nullable
  private static SearchScope classScope(PsiClass psiClass) {
    if (psiClass != null) {
      final String name = psiClass.getName();
      if (name != null) {
        // The lookup key is the simple class name, so files weaving into any class with that name
        // are included.
        final Collection<VirtualFile> weave = InterTypeDeclarationIndex.getFilesByKey(name, psiClass.getProject());
        // When no file weaves into the class, the result is null rather than an empty scope.
        if (!weave.isEmpty()) {
          return GlobalSearchScope.filesScope(psiClass.getProject(), weave);
        }
      }
    }
    return null;
  }

  @Nullable
  private static SearchScope injectionScope(PsiElement element) {
    final InjectedLanguageManager manager = InjectedLanguageManager.getInstance(element.getProject());
    final PsiLanguageInjectionHost host = manager.getInjectionHost(element);
    if (host != null) {
      final PsiFile file = host.getContainingFile();
      if (file instanceof PsiAspectJFile) {        
        // The whole hosting AspectJ file becomes the scope; a host in any other file type yields
        // null.
        return new LocalSearchScope(file);
      }
    }
    return null;
  }

  /**
   * Searches and consumes references to the private members only in relevant files.
   *
   * @param element private member to process
   * @param consumer consumer of results
   */
  public static void search(@NotNull PsiMember element, @NotNull Processor<PsiReference> consumer) {
    final SearchScope scope;
    // getScope reads PSI and indexes, so it runs under the read lock, and the lock is released in
    // finally before the possibly long reference search starts.
    final AccessToken accessToken = ApplicationManager.getApplication().acquireReadActionLock();
    try {
      scope = getScope(element);
    } finally {
      accessToken.finish();
    }
    // With no extra scope, no search runs and the consumer is never called.
    if (scope != null) {
      // The true flag makes the search use exactly this scope instead of cutting it down to the
      // member's normal use scope, which would drop the weaving files.
      final ReferencesSearch.SearchParameters params = new ReferencesSearch.SearchParameters(element, scope, true);
      ReferencesSearch.search(params).forEach(consumer);
    }
  }
}
