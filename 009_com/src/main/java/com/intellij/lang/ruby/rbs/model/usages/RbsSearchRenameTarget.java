/*
 * Provides the shared base for RBS symbol targets used by both find-usages and rename, holding a
 * project and a symbol from which equality, hashing, the usage handler and text-rename targets are
 * derived. Subclasses supply the pointer, the target name, the presentation and the text search
 * requests, and textTargets turns each of those requests into a replacement that swaps the old
 * name inside the request's search string. getDeclarationsAsFilesScope builds a scope of the files
 * declaring a symbol, which subclasses use to split text searches between declaring files and
 * everything else.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.find.usages.api.SearchTarget;
import com.intellij.find.usages.api.UsageHandler;
import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.model.Pointer;
import com.intellij.model.Symbol;
import com.intellij.model.psi.PsiSymbolDeclaration;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.rename.api.RenameTarget;
import com.intellij.refactoring.rename.api.ReplaceTextTarget;
import com.intellij.refactoring.rename.api.ReplaceTextTargetContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class RbsSearchRenameTarget<T extends RbsSymbol> implements SearchTarget, RenameTarget {

  /**
   * Protected so that subclasses can rebuild a target of their own type from the same project when
   * a pointer is dereferenced.
   */
  protected final @NotNull Project myProject;
  protected final @NotNull T mySymbol;

  RbsSearchRenameTarget(@NotNull Project project, @NotNull T symbol) {
    myProject = project;
    mySymbol = symbol;
  }

  @Override
  public abstract @NotNull Pointer<? extends RbsSearchRenameTarget<?>> createPointer();

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    // Comparing exact classes means two targets of different subclasses are never equal even for
    // the same symbol, which keeps equals symmetric across the hierarchy.
    if (obj == null || getClass() != obj.getClass()) return false;
    RbsSearchRenameTarget<?> other = (RbsSearchRenameTarget<?>)obj;
    return myProject.equals(other.myProject) && mySymbol.equals(other.mySymbol);
  }

  @Override
  public @Nullable SearchScope getMaximalSearchScope() {
    // No upper bound is imposed here, so the search scope is left to the caller.
    return null;
  }

  /**
   * Specifies search strings that are used just to speed up the references search.
   * <p>
   * Default: empty.
   *
   * @return additional search strings or any empty collection, never {@code null}
   */
  public @NotNull Collection<String> getReferenceSearchStrings() {
    return Collections.emptyList();
  }

  public @NotNull List<? extends Symbol> getReferenceTargets() {
    // By default references are searched only for the wrapped symbol itself; subclasses may widen
    // this list.
    return List.of(mySymbol);
  }

  public @NotNull T getTarget() {
    return mySymbol;
  }

  @Override
  public @NotNull UsageHandler getUsageHandler() {
    // No usage-specific options are offered; the handler is labelled with the presentation text,
    // so presentation must be usable at this point.
    return UsageHandler.createEmptyUsageHandler(presentation().getPresentableText());
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields equals compares, so equal targets always land in the same bucket.
    return Objects.hash(myProject, mySymbol);
  }

  @Override
  public @NotNull Collection<@NotNull ReplaceTextTarget> textTargets(@NotNull ReplaceTextTargetContext ctx) {
    List<ReplaceTextTarget> targets = new ArrayList<>();
    String oldName = getTargetName();
    for (SearchRequest request : getTextSearchRequests()) {
      String pattern = request.getSearchString();
      // only the last occurrence of the old name and what follows it gets replaced
      int index = pattern.lastIndexOf(oldName);
      // The lambda captures this request's pattern and index, so each target rewrites its own
      // string independently of the others.
      targets.add(new ReplaceTextTarget(
        request,
        newName -> pattern.substring(0, index) + pattern.substring(index).replace(oldName, newName)
      ));
    }
    // Read-only view, so callers cannot add or remove replacement targets.
    return Collections.unmodifiableList(targets);
  }

  /**
   * Collects the virtual files of every declaration of the target found across all project and
   * library content; declarations whose element has no virtual file are dropped, and when none
   * remain the scope contains no files.
   */
  static @NotNull GlobalSearchScope getDeclarationsAsFilesScope(@NotNull Project project, @NotNull Symbol target) {
    SearchScope libraryScope = GlobalSearchScope.allScope(project);
    List<VirtualFile> files = RbsPsiSymbolDeclarationSearcher.getDeclarations(project, libraryScope, target).stream()
      .map(PsiSymbolDeclaration::getDeclaringElement)
      .map(PsiUtilCore::getVirtualFile)
      .filter(Objects::nonNull)
      .collect(Collectors.toList());

    return GlobalSearchScope.filesScope(project, files);
  }
}
