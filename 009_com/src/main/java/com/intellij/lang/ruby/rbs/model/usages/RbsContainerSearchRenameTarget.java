/*
 * Builds the search and rename target for an RBS container symbol such as a class or module, using
 * the base class's project and symbol. References are searched by getFullName, while the displayed
 * target name is the short getName. Text search uses the full name inside the declaration files
 * and the joined FQN outside them. The presentation adds the parent namespace when the split FQN
 * has one.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

final class RbsContainerSearchRenameTarget extends RbsSearchRenameTarget<RbsContainerSymbol> {
  RbsContainerSearchRenameTarget(@NotNull Project project, @NotNull RbsContainerSymbol rbsContainerSymbol) {
    super(project, rbsContainerSymbol);
  }

  @Override
  public @NotNull Pointer<RbsContainerSearchRenameTarget> createPointer() {
    final Pointer<? extends RbsContainerSymbol> pointer = mySymbol.createPointer();
    // The result is null when the underlying container pointer fails to restore or the project has
    // been disposed.
    return Pointer.delegatingPointer(pointer, (symbol) -> myProject.isDisposed() ? null : new RbsContainerSearchRenameTarget(myProject, symbol));
  }

  @Override
  public @NotNull Collection<String> getReferenceSearchStrings() {
    // The set holds exactly one string, the full name, not the short name returned by
    // getTargetName.
    return Set.of(mySymbol.getFullName());
  }

  @Override
  public @NlsSafe @NotNull String getTargetName() {
    return mySymbol.getName();
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    final List<SearchRequest> result = new ArrayList<>();

    final GlobalSearchScope fileScope = getDeclarationsAsFilesScope(myProject, mySymbol);
    // fileScope and its complement split the search, so each occurrence falls under just one
    // request.
    result.add(SearchRequest.of(mySymbol.getFullName(), fileScope));
    result.add(SearchRequest.of(mySymbol.getFqn().join(), GlobalSearchScope.notScope(fileScope)));

    return Collections.unmodifiableList(result);
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    final String name = mySymbol.getName();
    final Icon icon = mySymbol.getPresentation().icon();

    final Fqn split = mySymbol.getFqn().split();

    // When the FQN has no valid parent, which Fqn.INVALID signals, only the name and icon are
    // shown.
    if (split.getParent() == Fqn.INVALID) {
      return TargetPresentation.builder(name)
        .icon(icon)
        .presentation();

    } else {
      return TargetPresentation.builder(name)
        .icon(icon)
        .locationText(RbsBundle.message("rbs.search.presentation.in.container", split.getParent().join()).trim())
        .presentation();
    }
  }
}
