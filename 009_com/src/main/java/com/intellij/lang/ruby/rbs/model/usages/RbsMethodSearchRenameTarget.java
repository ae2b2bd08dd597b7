/*
 * Makes an RbsMethodSymbol searchable and renamable. Reference search looks only for the short
 * name, and the reference targets are left to the base class. Text search covers the short name
 * inside the files declaring the method and the qualified Container#name and Container.name forms
 * in all other files. The pointer rebuilds the target from the restored symbol while the project
 * is open.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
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

final class RbsMethodSearchRenameTarget extends RbsSearchRenameTarget<RbsMethodSymbol> {
  RbsMethodSearchRenameTarget(@NotNull Project project, @NotNull RbsMethodSymbol symbol) {
    super(project, symbol);
  }


  @Override
  public @NotNull String getTargetName() {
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
    GlobalSearchScope filesScope = getDeclarationsAsFilesScope(myProject, mySymbol);
    Fqn containerFqn = mySymbol.getContainerFqn();
    String name = mySymbol.getName();
    // The plain name stays within the declaration files, and the qualified forms go to their
    // complement. For example, container Foo with method baz gives the requests baz, Foo#baz and
    // Foo.baz.
    results.add(SearchRequest.of(name, filesScope));
    results.add(SearchRequest.of(containerFqn.join() + "#" + name, GlobalSearchScope.notScope(filesScope)));
    results.add(SearchRequest.of(containerFqn.join() + "." + name, GlobalSearchScope.notScope(filesScope)));
    return Collections.unmodifiableList(results);
  }

  @Override
  public @NotNull Pointer<RbsMethodSearchRenameTarget> createPointer() {
    var symbolPointer = mySymbol.createPointer();

    // Delegates to the symbol pointer and yields null when the project has been disposed.
    return Pointer.delegatingPointer(
      symbolPointer,
      symbol -> !myProject.isDisposed() ? new RbsMethodSearchRenameTarget(myProject, symbol) : null
    );
  }

  @Override
  public @NotNull Collection<String> getReferenceSearchStrings() {
    // Only the short name is looked for here, while the qualified spellings appear in
    // getTextSearchRequests.
    return Set.of(mySymbol.getName());
  }

  @Override
  public @NotNull List<? extends Symbol> getReferenceTargets() {
    // Keeps the base class's reference targets, unlike the alias target, which returns the alias's
    // dynamic symbols.
    return super.getReferenceTargets();
  }
}
