/*
 * Collects the references a rename of a JavaScript named element must update, and stores the two
 * rename search options. getReferences picks a search scope (every file, only JavaScript-type
 * files, or only the other files) and passes it to findReferencesForScope. That method runs a
 * reference search and keeps each hit that acceptReference allows. acceptReference drops soft
 * string-literal references unless comments and strings are searched, and in TypeScript or
 * ECMAScript 6 code it drops unqualified references that resolve to an import binding. The
 * search-option setters save the flag application-wide before handing it to the superclass.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class JSDefaultRenameProcessor extends RenamePsiElementProcessor {

  public static final String SEARCH_IN_COMMENTS = "js.rename.search.in.comments";
  public static final String SEARCH_FOR_TEXT_OCCURRENCES = "js.rename.search.for.text.occurrences";

  public enum ReferencesType {
    ALL, TS, JS
  }

  public boolean canProcessElement(final @NotNull PsiElement element) {
    return element instanceof JSNamedElement;
  }

  public @NotNull Collection<PsiReference> findReferences(PsiElement element, boolean searchInCommentsAndStrings) {
    return getReferences(element, searchInCommentsAndStrings, ReferencesType.ALL);
  }

  /**
   * Must run under read access, which the first line asserts.
   */
  public static @NotNull Collection<PsiReference> getReferences(PsiElement element, boolean searchInCommentsAndStrings, ReferencesType type) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    GlobalSearchScope scope = GlobalSearchScope.allScope(element.getProject());
    boolean useJS = true;
    // TS sets useJS to false and falls through into the JS case, so both share one filtering
    // scope; ALL matches no case and keeps the unfiltered all-files scope.
    switch (type) {
      case TS:
        useJS = false;
      case JS:
        // A copy is needed because the anonymous scope captures it, and captured locals must be
        // effectively final.
        boolean finalUseJS = useJS;
        scope = new DelegatingGlobalSearchScope(scope) {
          @Override
          public boolean contains(@NotNull VirtualFile file) {
            if (!super.contains(file))
              return false;
            // A file passes when its JavaScript-type membership matches the mode: in TS mode a
            // JavaScript-type file gives true == false, so it is excluded, and any other file is
            // kept.
            return finalUseJS == DialectDetector.JAVASCRIPT_FILE_TYPES.contains(file.getFileType());
          }
        };
        break;
    }
    return findReferencesForScope(element, searchInCommentsAndStrings, scope);
  }

  public static Collection<PsiReference> findReferencesForScope(PsiElement element,
                                                                boolean searchInCommentsAndStrings,
                                                                GlobalSearchScope useScope) {
    DialectOptionHolder optionHolder = DialectDetector.dialectOfElement(element);
    // Only these two dialects get the import-binding check in acceptReference; an element with no
    // detected dialect skips it.
    final boolean hasES6Imports = optionHolder != null && (optionHolder.isTypeScript || optionHolder.isECMA6);
    // The synchronized wrapper guards the appends the collecting processor makes while the search
    // feeds it.
    Collection<PsiReference> result = Collections.synchronizedList(new ArrayList<PsiReference>());
    // CollectProcessor adds a reference only when accept returns true, and it keeps the search
    // going either way.
    ReferencesSearch.search(element, useScope).forEach(new CommonProcessors.CollectProcessor<PsiReference>(result) {
      @Override
      protected boolean accept(PsiReference psiReference) {
        return acceptReference(psiReference, searchInCommentsAndStrings, hasES6Imports, element);
      }
    });
    return result;
  }

  public static boolean acceptReference(PsiReference psiReference,
                                        boolean searchInCommentsAndStrings,
                                        boolean hasES6Imports,
                                        PsiElement element) {
    // When comments and strings are searched, every reference passes this first gate, including
    // soft literal ones.
    boolean accept = searchInCommentsAndStrings || isStrictlyRenameableReference(psiReference);
    if (!accept) return false;
    if (!hasES6Imports) return true;
    PsiElement elementToRename = psiReference.getElement();
    // Skip unqualified references that resolve to an import binding instead of the element itself.
    if (elementToRename instanceof JSReferenceExpression &&
        ((JSReferenceExpression) elementToRename).getQualifier() == null) {
      ResolveResult[] results = ((JSReferenceExpression)elementToRename).multiResolve(false);
      // Only a single, unambiguous resolve is checked; unresolved or multiply resolved references
      // fall through and are kept.
      if (results.length == 1) {
        PsiElement item = ArrayUtil.getFirstElement(results).getElement();
        // A reference that resolves straight to the renamed element is kept even if that element
        // is itself an import.
        if (element.isEquivalentTo(item)) return true;
        if (ES6PsiUtil.isImportElement(item)) {
          return false;
        }
      }
    }
    return true;
  }

  public static boolean isStrictlyRenameableReference(PsiReference psiReference) {
    final PsiElement element = psiReference.getElement();
    // Only a soft reference inside a literal is weak, and not when the literal is the index of a
    // bracket access: a plain string "foo" is rejected, but the "foo" in obj["foo"] is kept.
    boolean reallyWeak = psiReference.isSoft() && element instanceof JSLiteralExpression && !(element.getParent() instanceof JSIndexedPropertyAccessExpression);
    return !reallyWeak;
  }

  public boolean isToSearchInComments(final PsiElement element) {
    // The element is ignored, so one global flag applies to all renames; it defaults to true when
    // never set.
    return PropertiesComponent.getInstance().getBoolean(SEARCH_IN_COMMENTS, true);
  }

  @Override
  public void setToSearchInComments(final PsiElement element, final boolean enabled) {
    PropertiesComponent.getInstance().setValue(SEARCH_IN_COMMENTS, String.valueOf(enabled));
    super.setToSearchInComments(element, enabled);
  }

  public boolean isToSearchForTextOccurrences(PsiElement element) {
    // Unlike the comments option, this one defaults to false when never stored.
    return PropertiesComponent.getInstance().getBoolean(SEARCH_FOR_TEXT_OCCURRENCES);
  }

  @Override
  public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
    PropertiesComponent.getInstance().setValue(SEARCH_FOR_TEXT_OCCURRENCES, String.valueOf(enabled));
    super.setToSearchForTextOccurrences(element, enabled);
  }
}
