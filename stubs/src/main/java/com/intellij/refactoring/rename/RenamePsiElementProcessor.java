// Stand-in for the host: a language's part in renaming an element (which elements, their references, the rename itself).
package com.intellij.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public abstract class RenamePsiElementProcessor {
  public static final ExtensionPointName<RenamePsiElementProcessor> EP_NAME = ExtensionPointName.create("com.intellij.renamePsiElementProcessor");

  public abstract boolean canProcessElement(@NotNull PsiElement element);

  /** The first registered processor for the element, or the plain one. */
  public static @NotNull RenamePsiElementProcessor forElement(@NotNull PsiElement element) {
    for (RenamePsiElementProcessor processor : EP_NAME.getExtensionList()) {
      if (processor.canProcessElement(element)) return processor;
    }
    return new RenamePsiElementProcessor() {
      @Override
      public boolean canProcessElement(@NotNull PsiElement element) {
        return true;
      }
    };
  }

  /** Adds to allRenames the other elements that are renamed together with the element. */
  public void prepareRenaming(PsiElement element, String newName, Map<PsiElement, String> allRenames) {
  }

  public void prepareRenaming(PsiElement element, String newName, Map<PsiElement, String> allRenames, SearchScope scope) {
    prepareRenaming(element, newName, allRenames);
  }

  public @NotNull Collection<PsiReference> findReferences(PsiElement element, boolean searchInCommentsAndStrings) {
    Collection<PsiReference> result = new ArrayList<>();
    ReferencesSearch.search(element, element.getUseScope()).forEach(reference -> {
      result.add(reference);
      return true;
    });
    return result;
  }

  public boolean isToSearchInComments(PsiElement element) {
    return false;
  }

  public void setToSearchInComments(PsiElement element, boolean enabled) {
  }

  public boolean isToSearchForTextOccurrences(PsiElement element) {
    return false;
  }

  public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
  }

  /** The element to rename in place of the one asked for; null cancels the rename. */
  public @Nullable PsiElement substituteElementToRename(@NotNull PsiElement element, @Nullable Editor editor) {
    return element;
  }

  public void substituteElementToRename(@NotNull PsiElement element, @NotNull Editor editor, @NotNull Pass<PsiElement> renameCallback) {
    PsiElement substituted = substituteElementToRename(element, editor);
    if (substituted != null) renameCallback.pass(substituted);
  }

  public RenameDialog createRenameDialog(Project project, PsiElement element, @Nullable PsiElement nameSuggestionContext, @Nullable Editor editor) {
    return new RenameDialog(project, element, nameSuggestionContext, editor);
  }

  /**
   * Gives the element its new name, then rebinds each usage's reference: a bindable one to the renamed element, another
   * to the new name; tells the listener.
   */
  public void renameElement(PsiElement element, String newName, UsageInfo[] usages, @Nullable RefactoringElementListener listener)
    throws IncorrectOperationException {
    if (element instanceof PsiNamedElement) ((PsiNamedElement)element).setName(newName);
    for (UsageInfo usage : usages) {
      PsiReference reference = usage.getReference();
      if (reference instanceof BindablePsiReference) reference.bindToElement(element);
      else if (reference != null) reference.handleElementRename(newName);
    }
    if (listener != null) listener.elementRenamed(element);
  }

  public UsageInfo createUsageInfo(@NotNull PsiElement element, PsiReference ref, PsiElement referenceElement) {
    return new UsageInfo(ref);
  }
}
