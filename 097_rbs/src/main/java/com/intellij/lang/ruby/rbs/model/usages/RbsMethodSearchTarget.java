/*
 * Turns a method symbol into a usage-search target with distinct declarations and use scopes.
 * References are sought by the plain method name across the use scope. Textual matches are split:
 * the bare name within the declarations scope, and the "#" and "." qualified spellings with the
 * container name in the rest of the use scope. createPointer recreates the target through the
 * symbol pointer, and presentation labels it with name, icon and container.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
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

import org.jetbrains.annotations.NotNull;

final class RbsMethodSearchTarget extends RbsSearchTargetBase<RbsMethodSymbol> {
  RbsMethodSearchTarget(@NotNull Project project,
                        @NotNull SearchScope declarationsScope,
                        @NotNull SearchScope useScope,
                        @NotNull RbsMethodSymbol symbol) {
    super(project, declarationsScope, useScope, symbol);
  }

  @Override
  public @NotNull Pointer<RbsMethodSearchTarget> createPointer() {
    // Capturing locals instead of fields means the pointer does not keep this target alive. After
    // project disposal it returns null.
    Project project = myProject;
    SearchScope declarationsScope = mySymbolDeclarationsScope;
    SearchScope useScope = mySymbolUseScope;
    return Pointer.delegatingPointer(mySymbol.createPointer(), it -> !project.isDisposed() ? new RbsMethodSearchTarget(project, declarationsScope, useScope, it) : null);
  }

  @Override
  public @NotNull Collection<SearchRequest> getReferenceSearchRequests() {
    return Set.of(SearchRequest.of(mySymbol.getName(), mySymbolUseScope));
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    List<SearchRequest> searchRequests = new ArrayList<>();
    GlobalSearchScope declarationsScope = GlobalSearchScopeUtil.toGlobalSearchScope(mySymbolDeclarationsScope, myProject);
    // The intersection with the inverse of the declarations scope keeps the qualified searches out
    // of the files already covered by the bare-name request.
    SearchScope notDeclarationsScope = mySymbolUseScope.intersectWith(GlobalSearchScope.notScope(declarationsScope));

    Fqn containerFqn = mySymbol.getContainerFqn();
    String name = mySymbol.getName();
    // Example: container joining to "Foo" and method "bar" gives requests for "bar", "Foo#bar" and
    // "Foo.bar".
    searchRequests.add(SearchRequest.of(name, declarationsScope));
    searchRequests.add(SearchRequest.of(containerFqn.join() + "#" + name, notDeclarationsScope));
    searchRequests.add(SearchRequest.of(containerFqn.join() + "." + name, notDeclarationsScope));

    // The result is an unmodifiable view of the three-element list.
    return Collections.unmodifiableList(searchRequests);
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    //noinspection DataFlowIssue: Nullability computed strictly
    return TargetPresentation.builder(mySymbol.getName())
      .icon(mySymbol.getPresentation().icon())
      .locationText(RbsBundle.message("rbs.search.presentation.in.container", mySymbol.getContainerFqn().join()))
      .presentation();
  }
}
