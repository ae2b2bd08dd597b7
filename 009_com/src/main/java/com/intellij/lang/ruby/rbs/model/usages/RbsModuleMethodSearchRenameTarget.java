/*
 * Wraps a module method symbol as a target for find-usages and rename. It gives the bare method
 * name as the only word to search in code, the symbols a found reference must resolve to, and text
 * searches that use the bare name inside declaration files and qualified forms elsewhere. A
 * pointer to the target is built on top of the symbol's own pointer.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleMethodSymbol;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.model.Symbol;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class RbsModuleMethodSearchRenameTarget extends RbsSearchRenameTarget<RbsModuleMethodSymbol> {

  RbsModuleMethodSearchRenameTarget(@NotNull Project project, @NotNull RbsModuleMethodSymbol symbol) {
    super(project, symbol);
  }

  @Override
  public @NotNull Pointer<RbsModuleMethodSearchRenameTarget> createPointer() {
    // The target is rebuilt only while the project is open. Otherwise the pointer yields null, so
    // a stale target is not revived.
    return Pointer.delegatingPointer(mySymbol.createPointer(), symbol -> {
      if (!myProject.isDisposed()) {
        return new RbsModuleMethodSearchRenameTarget(myProject, symbol);
      }
      return null;
    });
  }

  @Override
  public @NotNull Collection<String> getReferenceSearchStrings() {
    // Only the bare name is searched as a word. Whether a hit is a real usage is decided later, by
    // resolving it against getReferenceTargets.
    return Set.of(mySymbol.getName());
  }

  @Override
  public @NotNull List<? extends Symbol> getReferenceTargets() {
    // A reference counts as a usage when it resolves to any of these dynamic symbols, which are
    // collected over the project and its libraries.
    return mySymbol.getDynamicSymbols(myProject, GlobalSearchScope.allScope(myProject));
  }

  @Override
  public @NotNull String getTargetName() {
    return mySymbol.getName();
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    final List<SearchRequest> searchRequests = new ArrayList<>();

    final GlobalSearchScope declarationsScope = getDeclarationsAsFilesScope(myProject, mySymbol);
    final Fqn containerFqn = mySymbol.getContainerFqn();
    final String name = mySymbol.getName();

    // Inside the declaration files the bare name is searched. Everywhere else, only the qualified
    // forms are searched: if containerFqn.join() returned "A::B" and the name were "m", the
    // requests would be "A::B#m" and "A::B.m".
    searchRequests.add(SearchRequest.of(name, declarationsScope));
    searchRequests.add(SearchRequest.of(containerFqn.join() + "#" + name, GlobalSearchScope.notScope(declarationsScope)));
    searchRequests.add(SearchRequest.of(containerFqn.join() + "." + name, GlobalSearchScope.notScope(declarationsScope)));

    return Collections.unmodifiableList(searchRequests);
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    // The location text names the joined container, so methods with the same name in different
    // modules can be told apart.
    return TargetPresentation.builder(mySymbol.getName())
      .icon(mySymbol.getPresentation().icon())
      .locationText(RbsBundle.message("rbs.search.presentation.in.container", mySymbol.getContainerFqn().join())).presentation();
  }

}
