/*
 * Builds the search and rename target for an RBS attribute symbol, whose name takes three written
 * forms: bare, "=" for the setter, and "@" for the instance variable. Every method reads mySymbol
 * and myProject, which the constructor hands to the base class. getTextSearchRequests looks for
 * bare and "@" forms inside the scope returned by getDeclarationsAsFilesScope. It looks for the
 * "Container#name" and "Container.name" forms outside that scope. textTargets pairs the same
 * searches with functions that rebuild each match around the new name.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol;
import com.intellij.lang.ruby.rbs.psi.RbsAttributeType;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.model.Symbol;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.refactoring.rename.api.ReplaceTextTarget;
import com.intellij.refactoring.rename.api.ReplaceTextTargetContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class RbsAttributeSearchRenameTarget extends RbsSearchRenameTarget<RbsAttributeSymbol> {
  RbsAttributeSearchRenameTarget(@NotNull Project project, @NotNull RbsAttributeSymbol rbsAttributeSymbol) {
    super(project, rbsAttributeSymbol);
  }

  /**
   * The pointer restores the symbol from its own pointer and wraps it again with the same project.
   * It gives null once the project is disposed, so no target is rebuilt against a dead project.
   */
  @Override
  public @NotNull Pointer<RbsAttributeSearchRenameTarget> createPointer() {
    final Pointer<RbsAttributeSymbol> pointer = mySymbol.createPointer();
    return Pointer.delegatingPointer(pointer, (symbol) -> myProject.isDisposed() ? null : new RbsAttributeSearchRenameTarget(myProject, symbol));
  }

  /**
   * Writers are referenced by their setter name: a symbol foo of type ATTRIBUTE_WRITER gives
   * "foo=", and any other type gives "foo".
   */
  @Override
  public @NotNull Collection<String> getReferenceSearchStrings() {
    return Set.of(mySymbol.getName() + (mySymbol.getAttributeType() == RbsAttributeType.ATTRIBUTE_WRITER ? "=" : ""));
  }

  @Override
  public @NotNull List<? extends Symbol> getReferenceTargets() {
    // allScope covers the whole project including libraries, not just the declaration files.
    return mySymbol.getDynamicSymbols(myProject, GlobalSearchScope.allScope(myProject));
  }

  @Override
  public @NotNull String getTargetName() {
    return mySymbol.getName();
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    final List<SearchRequest> result = new ArrayList<>();

    // Bare names are searched only inside this scope; qualified names are searched only outside
    // it, via notScope.
    final GlobalSearchScope fileScope = getDeclarationsAsFilesScope(myProject, mySymbol);
    final Fqn containerFqn = mySymbol.getContainerFqn();

    final String name = mySymbol.getName();
    final RbsAttributeType attributeType = mySymbol.getAttributeType();
    // Readers and any type other than writer get the plain forms. With name foo and C as
    // containerFqn.join(), these are foo, C#foo and C.foo.
    if (attributeType != RbsAttributeType.ATTRIBUTE_WRITER) {
      result.add(SearchRequest.of(name, fileScope));
      result.add(SearchRequest.of(containerFqn.join() + "#" + name, GlobalSearchScope.notScope(fileScope)));
      result.add(SearchRequest.of(containerFqn.join() + "." + name, GlobalSearchScope.notScope(fileScope)));
    }

    // Writers and any type other than reader get the "=" forms: foo=, C#foo= and C.foo=. A type
    // that is neither reader nor writer gets all six.
    if (attributeType != RbsAttributeType.ATTRIBUTE_READER) {
      result.add(SearchRequest.of(name + "=", fileScope));
      result.add(SearchRequest.of(containerFqn.join() + "#" + name + "=", GlobalSearchScope.notScope(fileScope)));
      result.add(SearchRequest.of(containerFqn.join() + "." + name + "=", GlobalSearchScope.notScope(fileScope)));
    }

    if (!mySymbol.isOverridesAttributeVariable()) {
      result.add(SearchRequest.of("@" + mySymbol.getName(), fileScope));
    }

    return Collections.unmodifiableList(result);
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    return TargetPresentation.builder(mySymbol.getName())
      .icon(mySymbol.getPresentation().icon())
      .locationText(RbsBundle.message("rbs.search.presentation.in.container", mySymbol.getContainerFqn().join()))
      .presentation();
  }

  @Override
  public @NotNull Collection<ReplaceTextTarget> textTargets(@NotNull ReplaceTextTargetContext context) {
    // Unlike getTextSearchRequests, this uses a single suffix. mark is "=" only for writers, so a
    // reader or any other type is rewritten through its plain forms alone.
    final GlobalSearchScope fileScope = getDeclarationsAsFilesScope(myProject, mySymbol);
    final Fqn containerFqn = mySymbol.getContainerFqn();

    final String name = mySymbol.getName();
    final RbsAttributeType attributeType = mySymbol.getAttributeType();
    final String mark = attributeType == RbsAttributeType.ATTRIBUTE_WRITER ? "=" : "";

    final List<ReplaceTextTarget> result = new ArrayList<>();

    // Each replacement keeps the prefix and suffix of the match and swaps only the name. Renaming
    // writer foo to bar turns "C#foo=" into "C#bar=".
    result.add(new ReplaceTextTarget(SearchRequest.of(name + mark, fileScope), (newName) -> newName + mark));
    result.add(new ReplaceTextTarget(SearchRequest.of(containerFqn.join() + "#" + name + mark, GlobalSearchScope.notScope(fileScope)),
                                     (newName) -> containerFqn.join() + "#" + newName + mark));
    result.add(new ReplaceTextTarget(SearchRequest.of(containerFqn.join() + "." + name + mark,GlobalSearchScope.notScope(fileScope)),
                                     (newName) -> containerFqn.join() + "." + newName + mark));
    // "@name" is rewritten unless the attribute overrides its variable.
    if (!mySymbol.isOverridesAttributeVariable()) {
      result.add(new ReplaceTextTarget(SearchRequest.of("@" + mySymbol.getName(), fileScope), (newName) -> "@" + newName));
    }

    return Collections.unmodifiableList(result);
  }
}
