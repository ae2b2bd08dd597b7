/*
 * Builds the find-usages target for an RBS type alias, which keeps separate declarations and use
 * scopes. References are searched by the short alias name across the use scope. Text search is
 * split in two: the short name inside the declaring files, and the joined fully qualified name in
 * the rest of the use scope. The presentation adds the enclosing container as location text when
 * the qualified name has a valid parent.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.model.Pointer;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopeUtil;
import com.intellij.psi.search.SearchScope;
import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.util.Fqn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

final class RbsTypeAliasSearchTarget extends RbsSearchTargetBase<RbsTypeAliasSymbol> {
  RbsTypeAliasSearchTarget(@NotNull Project project,
                           @NotNull SearchScope symbolDeclarationsScope,
                           @NotNull SearchScope symbolUseScope,
                           @NotNull RbsTypeAliasSymbol symbol) {
    super(project, symbolDeclarationsScope, symbolUseScope, symbol);
  }

  @Override
  public @NotNull Pointer<RbsTypeAliasSearchTarget> createPointer() {
    // The locals let the lambda capture just the project and both scopes; the pointer gives null
    // once the project is disposed or the alias cannot be restored.
    Project project = myProject;
    SearchScope symbolDeclarationsScope = mySymbolDeclarationsScope;
    SearchScope symbolUseScope = mySymbolUseScope;
    Pointer<RbsTypeAliasSymbol> typeAliasPointer = mySymbol.createPointer();
    return Pointer.delegatingPointer(typeAliasPointer,
                                     typeAlias -> project.isDisposed() ? null : new RbsTypeAliasSearchTarget(project,
                                                                                                             symbolDeclarationsScope,
                                                                                                             symbolUseScope,
                                                                                                             typeAlias));
  }

  @Override
  public @NotNull Collection<SearchRequest> getReferenceSearchRequests() {
    // Reference candidates are found by the short alias name anywhere in the use scope.
    return Set.of(SearchRequest.of(mySymbol.getName(), mySymbolUseScope));
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    List<SearchRequest> searchRequests = new ArrayList<>();
    // The declarations scope is made global so that its complement can be taken with notScope.
    GlobalSearchScope globalDeclarationScope = GlobalSearchScopeUtil.toGlobalSearchScope(mySymbolDeclarationsScope, myProject);
    // This is the use scope minus the declaring files; text there must match the qualified name
    // rather than the bare name.
    SearchScope restUseScope = mySymbolUseScope.intersectWith(GlobalSearchScope.notScope(globalDeclarationScope));
    searchRequests.add(SearchRequest.of(mySymbol.getName(), globalDeclarationScope));
    searchRequests.add(SearchRequest.of(mySymbol.getFqn().join(), restUseScope));
    // The list always holds exactly these two requests and is returned read-only.
    return Collections.unmodifiableList(searchRequests);
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    String name = mySymbol.getName();
    Icon icon = mySymbol.getPresentation().icon();
    // Splitting yields the name together with its parent qualifier; an INVALID parent means there
    // is no container to show.
    Fqn fqn = mySymbol.getFqn().split();
    if (fqn.getParent() == Fqn.INVALID) {
      return TargetPresentation.builder(name)
        .icon(icon)
        .presentation();
    }
    else {
      // The location text is the bundle message filled with the parent's joined name and trimmed
      // of surrounding whitespace.
      return TargetPresentation.builder(name)
        .icon(icon)
        .locationText(RbsBundle.message("rbs.search.presentation.in.container", fqn.getParent().join()).trim())
        .presentation();
    }
  }
}
