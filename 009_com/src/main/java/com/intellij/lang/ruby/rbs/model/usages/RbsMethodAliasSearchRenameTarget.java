/*
 * Makes an RbsMethodAliasSymbol searchable and renamable. References are found by searching for
 * the alias's short name and are resolved against the dynamic symbols that the alias returns. Text
 * occurrences are searched in two ways: by the short name inside the files that declare the alias,
 * and by the qualified Container#name and Container.name forms in every other file. The
 * presentation shows the name, the icon and the enclosing container.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodAliasSymbol;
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

final class RbsMethodAliasSearchRenameTarget extends RbsSearchRenameTarget<RbsMethodAliasSymbol> {
  RbsMethodAliasSearchRenameTarget(@NotNull Project project, @NotNull RbsMethodAliasSymbol symbol) {
    super(project, symbol);
  }

  @Override
  public @NotNull Collection<String> getReferenceSearchStrings() {
    return Set.of(mySymbol.getName());
  }

  @Override
  public @NotNull List<? extends Symbol> getReferenceTargets() {
    RbsMethodAliasSymbol methodAliasSymbol = mySymbol;
    // allScope spans both project and library content, so the dynamic symbols are looked up beyond
    // the project's own files.
    return methodAliasSymbol.getDynamicSymbols(myProject, GlobalSearchScope.allScope(myProject));
  }

  @Override
  @NotNull
  public String getTargetName() {
    return mySymbol.getName();
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    return TargetPresentation.builder(mySymbol.getName())
      .icon(mySymbol.getPresentation().icon())
      .locationText(RbsBundle.message("rbs.search.presentation.in.container", mySymbol.getContainerFqn().join()))
      .presentation();
  }

  @Override
  @NotNull
  public Collection<SearchRequest> getTextSearchRequests() {
    List<SearchRequest> results = new ArrayList<>();
    // The plain name is searched only in the declaration files, and both qualified forms use
    // notScope of those files, so no file gets both kinds of request. For example, a container
    // whose join() gives Foo and a name bar yield the requests bar, Foo#bar and Foo.bar.
    GlobalSearchScope filesScope = getDeclarationsAsFilesScope(myProject, mySymbol);
    Fqn containerFqn = mySymbol.getContainerFqn();
    String name = mySymbol.getName();
    results.add(SearchRequest.of(name, filesScope));
    results.add(SearchRequest.of(containerFqn.join() + "#" + name, GlobalSearchScope.notScope(filesScope)));
    results.add(SearchRequest.of(containerFqn.join() + "." + name, GlobalSearchScope.notScope(filesScope)));
    // Wrapped as unmodifiable so callers cannot add to or change the request list.
    return Collections.unmodifiableList(results);
  }

  @Override
  public @NotNull Pointer<RbsMethodAliasSearchRenameTarget> createPointer() {
    var symbolPointer = mySymbol.createPointer();

    // Null after the project is disposed, otherwise a fresh target for the restored symbol.
    return Pointer.delegatingPointer(
      symbolPointer,
      symbol -> !myProject.isDisposed() ? new RbsMethodAliasSearchRenameTarget(myProject, symbol) : null
    );
  }
}
