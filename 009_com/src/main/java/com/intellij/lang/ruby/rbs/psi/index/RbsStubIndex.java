/*
 * Looks up RBS PSI elements in a string-keyed stub index, either by a raw key or by a qualified
 * name turned into its joined string form. Subclasses supply the index key and the PSI class that
 * results are narrowed to. Both the collecting and the streaming lookups convert the caller's
 * search scope into a global scope before querying the platform stub index.
 */
package com.intellij.lang.ruby.rbs.psi.index;

import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopeUtil;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.Processor;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public abstract class RbsStubIndex<Psi extends RbsStubBasedPsiElement> extends StringStubIndexExtension<Psi> {

  /**
   * Added to the base version, so raising this value changes the reported index version and makes
   * the platform rebuild the index.
   */
  private static final int VERSION = 0;

  @Override
  public int getVersion() {
    return super.getVersion() + VERSION;
  }

  @NotNull
  abstract Class<Psi> getPsiClass();

  @NotNull
  public Collection<Psi> getElements(@NotNull Project project, @NotNull SearchScope searchScope, @NotNull Fqn fqn) {
    // The invalid name is compared by identity and yields an empty result without touching the
    // index.
    if (fqn == Fqn.INVALID) return Collections.emptyList();
    // Lookups match only entries stored under exactly this joined string.
    return getElements(project, searchScope, fqn.join(true));
  }

  @NotNull
  public Collection<Psi> getElements(@NotNull Project project, @NotNull SearchScope searchScope, @NotNull String key) {
    // The stub index accepts only a global scope, so a local scope is converted first.
    GlobalSearchScope globalSearchScope = GlobalSearchScopeUtil.toGlobalSearchScope(searchScope, project);
    // Entries whose PSI is not of the subclass's class are filtered out of the result.
    return StubIndex.getElements(getKey(), key, project, globalSearchScope, getPsiClass());
  }

  public boolean processElements(@NotNull Project project,
                                 @NotNull SearchScope searchScope,
                                 @NotNull Fqn fqn,
                                 @NotNull Processor<? super Psi> processor) {
    // Returning true reports that processing was not stopped, as if the processor had accepted
    // every element.
    if (fqn == Fqn.INVALID) return true;
    return processElements(project, searchScope, fqn.join(true), processor);
  }

  public boolean processElements(@NotNull Project project,
                                 @NotNull SearchScope searchScope,
                                 @NotNull String key,
                                 @NotNull Processor<? super Psi> processor) {
    GlobalSearchScope globalSearchScope = GlobalSearchScopeUtil.toGlobalSearchScope(searchScope, project);
    // The result is false only when the processor stopped the iteration early.
    return StubIndex.getInstance().processElements(getKey(), key, project, globalSearchScope, getPsiClass(), processor);
  }
}
