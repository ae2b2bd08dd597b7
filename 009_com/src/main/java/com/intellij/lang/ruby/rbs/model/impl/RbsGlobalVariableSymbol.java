/*
 * Models an RBS global variable as a value identified only by its bare name, and answers lookup,
 * navigation, presentation and type queries for it. The static find and stream methods build
 * symbols from the global-variable name index and assert read access first; find also asks the
 * project's symbols cache whether the name exists before creating a symbol. getTypeSignature asks
 * the same cache for a result per search scope. Only on a miss does it union the type signatures
 * of the declarations found in the declaration-name index, then store that result back. Equality
 * and hashing use the name alone, so symbols built separately for the same name act as one cache
 * key.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.cache.RbsSymbolsCache;
import com.intellij.lang.ruby.rbs.model.navigation.RbsPsiSymbolDeclarationNavigationTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.psi.RbsGlobalDeclaration;
import com.intellij.lang.ruby.rbs.psi.data.RbsKeywordTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsUnionTypeSignature;
import com.intellij.lang.ruby.rbs.psi.index.RbsGlobalVariableDeclarationNameIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsGlobalVariableNameIndex;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsGlobalDeclarationMixin;
import com.intellij.model.Pointer;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.navigation.NavigatableSymbol;
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget;
import org.jetbrains.plugins.ruby.model.presentation.PresentableSymbol;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;

public final class RbsGlobalVariableSymbol implements RbsSymbol, NavigatableSymbol, PresentableSymbol {

  /**
   * Kept without the sigil: getFullName prepends '$', so a symbol named stdout prints as $stdout.
   */
  private final @NlsSafe String myName;

  public RbsGlobalVariableSymbol(final @NlsSafe @NotNull String name) {
    myName = name;
  }

  @Override
  public void accept(final @NotNull RbsSymbolVisitor visitor) {
    visitor.visitGlobalVariableSymbol(this);
  }

  @Override
  public @NotNull Pointer<RbsGlobalVariableSymbol> createPointer() {
    // A hard pointer to this very instance is enough because the symbol holds nothing but an
    // immutable name.
    return Pointer.hardPointer(this);
  }

  @Override
  public boolean equals(final @Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    // Identity is the name alone, matching hashCode, so two independently created symbols for one
    // variable compare equal.
    return myName.equals(((RbsGlobalVariableSymbol)obj).myName);
  }

  public @NlsSafe @NotNull String getFullName() {
    return '$' + myName;
  }

  public @NlsSafe @NotNull String getName() {
    return myName;
  }

  @Override
  public @NotNull Collection<? extends @NotNull NavigationTarget> getNavigationTargets(final @NotNull Project project) {
    // Navigation ignores any narrower caller scope and always searches the whole project. Each
    // found declaration is wrapped as a target, and the targets are sorted by their natural
    // ordering.
    final SearchScope maximalSearchScope = GlobalSearchScope.allScope(project);

    return RbsPsiSymbolDeclarationSearcher
      .getDeclarations(project, maximalSearchScope, this)
      .stream()
      .map(RbsPsiSymbolDeclarationNavigationTarget::new)
      .sorted()
      .toList();
  }

  @Override
  public @NotNull SymbolPresentation getPresentation() {
    final String shortDescription = RbsBundle.message("rbs.model.global.variable.shortDescription", myName);
    return new SymbolPresentation(RbsIcons.RBS_GLOBAL_VARIABLE_ICON, myName, shortDescription);
  }

  @RequiresBackgroundThread(generateAssertion = false)
  public @NotNull RbsTypeSignature getTypeSignature(final @NotNull Project project, final @NotNull SearchScope searchScope) {
    final RbsSymbolsCache cache = RbsSymbolsCache.getInstance(project);
    // The cache is keyed by search scope and this symbol, and a null result means nothing has been
    // computed yet for that pair.
    final RbsTypeSignature cachedTypeSignature = cache.getTypeSignature(searchScope, this);

    if (cachedTypeSignature != null) {
      return cachedTypeSignature;
    }

    // On a miss the signature is computed and registered, so later calls with the same scope and
    // an equal symbol are served from the cache.
    final RbsTypeSignature typeSignature = getTypeSignatureImpl(project, searchScope);
    cache.registerTypeSignature(searchScope, this, typeSignature);
    return typeSignature;
  }

  @Override
  public int hashCode() {
    return myName.hashCode();
  }

  @Override
  public @NotNull String toString() {
    return "RbsGlobalVariableSymbol{" +
           "myName='" + myName + '\'' +
           '}';
  }

  private @NotNull RbsTypeSignature getTypeSignatureImpl(final @NotNull Project project, final @NotNull SearchScope searchScope) {
    // The declaration index is queried with the bare name inside the caller's scope, so different
    // scopes can yield different unions.
    final Collection<RbsGlobalDeclarationMixin> elements =
      RbsGlobalVariableDeclarationNameIndex.getInstance().getElements(
        project, searchScope,
        myName
      );

    // Each element is cast to RbsGlobalDeclaration to read its signature, and mapNotNull drops
    // declarations without one. If the union yields nothing, the variable is reported as UNTYPED.
    return RbsUnionTypeSignature.of(ContainerUtil.mapNotNull(elements, element -> ((RbsGlobalDeclaration)element).getTypeSignature()))
                                .orElse(RbsKeywordTypeSignature.UNTYPED);
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull Optional<RbsGlobalVariableSymbol> find(final @NotNull Project project, final @NotNull SearchScope searchScope,
                                                               final @NotNull String name) {
    final Application application = ApplicationManager.getApplication();

    // The index and cache queries below need read access, and this assertion fails at once when it
    // is missing.
    application.assertReadAccessAllowed();

    // Empty or whitespace-only names return empty without touching the cache or the index.
    if (name.isBlank()) {
      return Optional.empty();
    }

    // The cache answers per scope and name. The lambda is the fallback it uses to decide
    // membership, by checking the global-variable name index for the key.
    final boolean isGlobalVariableName = RbsSymbolsCache
      .getInstance(project)
      .isGlobalVariableName(searchScope, name, key -> RbsGlobalVariableNameIndex.containsKey(project, searchScope, key));

    return isGlobalVariableName ? Optional.of(new RbsGlobalVariableSymbol(name)) : Optional.empty();
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull Stream<RbsGlobalVariableSymbol> stream(final @NotNull Project project, final @NotNull SearchScope searchScope) {
    final Application application = ApplicationManager.getApplication();

    application.assertReadAccessAllowed();

    // Each key of the name index in this scope becomes one new symbol.
    return
      RbsGlobalVariableNameIndex
        .getAllKeys(project, searchScope)
        .stream()
        .map(RbsGlobalVariableSymbol::new);
  }
}
