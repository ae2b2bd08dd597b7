// Stand-in for the host: finds the references to an element (no index here: the trees of the element's own file and of
// the project's content files in the scope are walked).
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.Query;

public class ReferencesSearch {
  public static class SearchParameters {
    private final PsiElement myElement;
    private final com.intellij.psi.search.SearchScope myScope;

    public SearchParameters(PsiElement element, com.intellij.psi.search.SearchScope scope, boolean ignoreAccessScope) {
      myElement = element;
      myScope = scope;
    }

    public PsiElement getElementToSearch() {
      return myElement;
    }

    /** The scope asked for (no narrowing by the element's use scope here). */
    public com.intellij.psi.search.SearchScope getEffectiveSearchScope() {
      return myScope;
    }
  }

  public static Query<PsiReference> search(SearchParameters parameters) {
    return search(parameters.getElementToSearch(), parameters.getEffectiveSearchScope());
  }

  /** The references that resolve to the element, in its use scope. */
  public static Query<PsiReference> search(PsiElement element) {
    return search(element, element.getUseScope());
  }

  /**
   * The references that resolve to the element: in the elements of a local scope; else in the element's own file (its own
   * tree, which a rename changes) and in the project's other content files that the scope holds.
   */
  public static Query<PsiReference> search(PsiElement element, com.intellij.psi.search.SearchScope searchScope) {
    return consumer -> {
      if (searchScope instanceof com.intellij.psi.search.LocalSearchScope) {
        for (PsiElement place : ((com.intellij.psi.search.LocalSearchScope)searchScope).getScope()) {
          if (!process(place, element, consumer)) return false;
        }
        return true;
      }
      com.intellij.psi.PsiFile own = element.getContainingFile();
      if (own != null && !process(own, element, consumer)) return false;
      com.intellij.openapi.vfs.VirtualFile ownFile = own == null ? null : own.getVirtualFile();
      com.intellij.openapi.project.Project project = element.getProject();
      com.intellij.openapi.roots.ProjectRootManager roots = com.intellij.openapi.roots.ProjectRootManager.getInstance(project);
      if (roots == null) return true;  // a project with no services (none opened) has no content
      com.intellij.psi.PsiManager manager = com.intellij.psi.PsiManager.getInstance(project);
      com.intellij.openapi.roots.ProjectFileIndex index = roots.getFileIndex();
      for (com.intellij.openapi.vfs.VirtualFile root : roots.getContentRoots()) {
        boolean goOn = index.iterateContentUnderDirectory(root, file -> {
          if (file.isDirectory() || file.equals(ownFile) || !searchScope.contains(file)) return true;
          com.intellij.psi.PsiFile psiFile = manager.findFile(file);
          return psiFile == null || process(psiFile, element, consumer);
        });
        if (!goOn) return false;
      }
      return true;
    };
  }

  private static boolean process(PsiElement place, PsiElement target, com.intellij.util.Processor<? super PsiReference> consumer) {
    java.util.Set<PsiReference> references = new java.util.LinkedHashSet<>(java.util.Arrays.asList(place.getReferences()));
    if (place.getReference() != null) references.add(place.getReference());
    for (PsiReference reference : references) {
      if (reference.isReferenceTo(target) && !consumer.process(reference)) return false;
    }
    for (PsiElement child : place.getChildren()) {
      if (!process(child, target, consumer)) return false;
    }
    return true;
  }

  public static Query<PsiReference> search(PsiElement element, com.intellij.psi.search.SearchScope searchScope, boolean ignoreAccessScope) {
    return search(element, searchScope);
  }
}
