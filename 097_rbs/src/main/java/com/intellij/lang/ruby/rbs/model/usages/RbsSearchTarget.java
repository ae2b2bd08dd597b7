/*
 * Declares the search target contract for RBS symbols, adding pointer creation, reference targets
 * and reference search requests to the platform's search target. Two static helpers compute scopes
 * for a symbol by first finding all of its declarations across the whole project. One narrows the
 * result to the files that hold those declarations; the other unions the declarations' use scopes.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.find.usages.api.SearchTarget;
import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.model.Pointer;
import com.intellij.model.Symbol;
import com.intellij.model.psi.PsiSymbolDeclaration;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiUtilCore;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public interface RbsSearchTarget extends SearchTarget {
  /**
   * Narrows the return type so a restored pointer yields an RBS target.
   */
  @NotNull Pointer<? extends RbsSearchTarget> createPointer();

  @NotNull List<? extends @NotNull Symbol> getReferenceTargets();

  @NotNull Collection<? extends @NotNull SearchRequest> getReferenceSearchRequests();

  @NotNull RbsSymbol getTarget();

  static @NotNull SearchScope getSymbolDeclarationsScope(@NotNull Project project, @NotNull Symbol symbol) {
    SearchScope allScope = GlobalSearchScope.allScope(project);
    Collection<? extends PsiSymbolDeclaration> declarations = RbsPsiSymbolDeclarationSearcher.getDeclarations(project, allScope, symbol);

    // Declarations whose element has no virtual file are dropped, so the scope covers only real
    // files.
    List<VirtualFile> files = declarations.stream()
      .map(PsiSymbolDeclaration::getDeclaringElement)
      .map(PsiUtilCore::getVirtualFile)
      .filter(Objects::nonNull)
      .collect(Collectors.toList());

    return GlobalSearchScope.filesScope(project, files);
  }

  static @NotNull SearchScope getSymbolUseScope(@NotNull Project project, @NotNull Symbol symbol) {
    SearchScope allScope = GlobalSearchScope.allScope(project);
    PsiSearchHelper searchHelper = PsiSearchHelper.getInstance(project);
    // Equal scopes are removed before the union; when the symbol has no declarations, the whole
    // project scope is returned.
    return RbsPsiSymbolDeclarationSearcher.getDeclarations(project, allScope, symbol).stream()
      .map(declaration -> searchHelper.getUseScope(declaration.getDeclaringElement()))
      .distinct()
      .reduce(SearchScope::union)
      .orElse(allScope);
  }
}
