/*
 * Holds the state shared by RBS references, namely the element, the range inside it and the usage
 * type, and captures the project and resolve scope at construction for subclasses to resolve
 * against. Resolution is delegated to resolveReferenceImpl, while find-usages and rename both use
 * the same PsiUsage, which turns the element-relative range into file offsets.
 */
package com.intellij.lang.ruby.rbs.model.psi;

import com.intellij.find.usages.api.PsiUsage;
import com.intellij.model.Symbol;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.SearchScope;
import com.intellij.refactoring.rename.api.RenameUsage;
import com.intellij.usages.impl.rules.UsageType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.psi.RenamablePsiSymbolReference;
import org.jetbrains.plugins.ruby.model.usages.PsiUsageFactory;

/**
 * Base of the references from RBS elements to RBS symbols. A reference resolves in the resolve
 * scope of its element, and its usage carries the usage type it was made with.
 */
public abstract class RbsPsiSymbolReferenceBase<T extends PsiElement> implements RenamablePsiSymbolReference {
  protected final @NotNull T myElement;
  /**
   * Relative to the element's start offset, not to the file.
   */
  protected final @NotNull TextRange myRangeInElement;
  protected final @NotNull UsageType myUsageType;
  protected final @NotNull Project myProject;
  protected final @NotNull SearchScope mySearchScope;

  protected RbsPsiSymbolReferenceBase(@NotNull T element, @NotNull TextRange rangeInElement, @NotNull UsageType usageType) {
    myElement = element;
    myRangeInElement = rangeInElement;
    myUsageType = usageType;
    // Project and resolve scope are read once here, so every later resolve uses the scope the
    // element had when this reference was built.
    myProject = element.getProject();
    mySearchScope = element.getResolveScope();
  }

  @Override
  public @NotNull T getElement() {
    return myElement;
  }

  @Override
  public @NotNull TextRange getRangeInElement() {
    return myRangeInElement;
  }

  @Override
  public @NotNull Collection<? extends Symbol> resolveReference() {
    return resolveReferenceImpl();
  }

  protected abstract @NotNull Collection<? extends Symbol> resolveReferenceImpl();

  @Override
  public @NotNull RenameUsage getRenameUsage() {
    // Rename rewrites exactly the file range that the usage below reports.
    return PsiUsageFactory.renamableUsage(getUsage());
  }

  public @NotNull PsiUsage getUsage() {
    PsiFile file = myElement.getContainingFile();
    // Shifts into file coordinates: range 2..5 in an element starting at offset 100 becomes
    // 102..105.
    TextRange range = myRangeInElement.shiftRight(myElement.getTextRange().getStartOffset());
    // Read into locals so the returned usage answers with the values fixed when getUsage was
    // called.
    UsageType usageType = myUsageType;
    return new PsiUsage() {
      @Override
      public @NotNull PsiFile getFile() {
        return file;
      }

      @Override
      public @NotNull TextRange getRange() {
        return range;
      }

      @Override
      public @Nullable UsageType getUsageType() {
        return usageType;
      }
    };
  }
}
