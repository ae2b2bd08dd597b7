/*
 * Serves as the search-and-rename target for an RBS type alias. Reference search is narrowed with
 * the alias's bare name, while text search looks for the bare name inside the files that declare
 * the alias and for the joined fully qualified name in every other file. The inherited textTargets
 * then rewrites only the last occurrence of the name in each match. Presentation shows the name
 * and icon, plus the enclosing container as location text when the qualified name has a parent.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

final class RbsTypeAliasSearchRenameTarget extends RbsSearchRenameTarget<RbsTypeAliasSymbol> {

  RbsTypeAliasSearchRenameTarget(@NotNull Project project, @NotNull RbsTypeAliasSymbol symbol) {
    super(project, symbol);
  }

  @Override
  public @NotNull Pointer<RbsTypeAliasSearchRenameTarget> createPointer() {
    // Rebuilds the target from the restored symbol, yielding null once the project is disposed, so
    // a stale pointer never produces a target for a closed project.
    return Pointer.delegatingPointer(mySymbol.createPointer(), symbol -> {
      return myProject.isDisposed() ? null : new RbsTypeAliasSearchRenameTarget(myProject, symbol);
    });
  }

  @Override
  public @NotNull Collection<String> getReferenceSearchStrings() {
    return Set.of(mySymbol.getName());
  }

  @Override
  public @NotNull String getTargetName() {
    return mySymbol.getName();
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    List<SearchRequest> searchRequests = new ArrayList<>();
    // Files holding the alias's declarations, where an unqualified mention of the name is
    // expected.
    GlobalSearchScope declarationsAsFilesScope = getDeclarationsAsFilesScope(myProject, mySymbol);
    searchRequests.add(SearchRequest.of(mySymbol.getName(), declarationsAsFilesScope));
    // Outside the declaring files only the qualified form is searched, so an unrelated same-named
    // alias elsewhere is not matched; renaming edits just the trailing name in that string.
    searchRequests.add(SearchRequest.of(mySymbol.getFqn().join(), GlobalSearchScope.notScope(declarationsAsFilesScope)));
    return Collections.unmodifiableList(searchRequests);
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    String typeAliasName = mySymbol.getName();
    Icon icon = mySymbol.getPresentation().icon();

    Fqn typeAliasFqn = mySymbol.getFqn().split();

    // Identity comparison with the sentinel: an alias with no valid parent gets no location text.
    if (typeAliasFqn.getParent() == Fqn.INVALID) {
      return TargetPresentation.builder(typeAliasName).icon(icon).presentation();
    }

    // Trimmed because the bundle message may carry surrounding whitespace around the container
    // name.
    String parentInfo = RbsBundle.message("rbs.search.presentation.in.container", typeAliasFqn.getParent().join()).trim();
    return TargetPresentation.builder(typeAliasName).icon(icon).locationText(parentInfo).presentation();
  }
}
