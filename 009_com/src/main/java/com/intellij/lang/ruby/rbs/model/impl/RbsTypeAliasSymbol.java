/*
 * Represents an RBS type alias, identified only by its normalized FQN. find checks the declaration
 * FQN index through RbsSymbolsCache before creating a symbol, and stream turns every type-alias
 * FQN in the index into a symbol. The type signature and the type-variable map are computed on
 * first request for each search scope and then stored in RbsSymbolsCache, keyed by that scope and
 * this symbol. The signature merges the signatures of all declarations found for the FQN, while
 * type variables are read only when exactly one declaring element exists. Navigation always
 * searches the whole project scope and sorts its targets.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsQualifiedNameSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.cache.RbsSymbolsCache;
import com.intellij.lang.ruby.rbs.model.navigation.RbsPsiSymbolDeclarationNavigationTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.psi.RbsTypeDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsTypeDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.data.RbsKeywordTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsUnionTypeSignature;
import com.intellij.lang.ruby.rbs.psi.index.RbsDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsTypeDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.model.psi.PsiSymbolDeclaration;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.navigation.NavigatableSymbol;
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;
import org.jetbrains.plugins.ruby.util.StreamUtil;

public final class RbsTypeAliasSymbol implements RbsQualifiedNameSymbol, NavigatableSymbol {
  /**
   * Normalized in the constructor, so equals, hashCode and all index and cache lookups use the
   * normalized form.
   */
  private final @NotNull Fqn myFqn;

  public RbsTypeAliasSymbol(final @NotNull Fqn fqn) {
    myFqn = fqn.normalize();
  }

  @Override
  public void accept(@NotNull RbsSymbolVisitor visitor) {
    visitor.visitTypeAliasSymbol(this);
  }

  @Override
  public @NotNull Pointer<RbsTypeAliasSymbol> createPointer() {
    // A hard pointer is enough because the symbol holds only an FQN and no PSI elements.
    return Pointer.hardPointer(this);
  }

  @Override
  public boolean equals(final @Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    // Compares with isEquivalentTo rather than plain equals.
    return myFqn.isEquivalentTo(((RbsTypeAliasSymbol)obj).myFqn);
  }

  @Override
  public @NotNull Fqn getFqn() {
    return myFqn;
  }

  @Override
  public @NotNull Collection<? extends NavigationTarget> getNavigationTargets(@NotNull Project project) {
    // Ignores any caller scope and always searches every file of the project.
    final var searchScope = GlobalSearchScope.allScope(project);
    final var declarations = RbsPsiSymbolDeclarationSearcher.getDeclarations(project, searchScope, this);

    // Targets are sorted by their natural ordering, so the navigation order does not depend on the
    // order in which declarations are found.
    return declarations.stream()
      .map(RbsPsiSymbolDeclarationNavigationTarget::new)
      .sorted()
      .toList();
  }

  @Override
  public @NotNull SymbolPresentation getPresentation() {
    final var name = getName();

    final var shortDescription = RbsBundle.message("rbs.model.type.alias.shortDescription", name);

    final var containingFqn = myFqn.split();

    // A top-level alias has no parent and gets only a short description; for A::t the long
    // description also names A.
    if (containingFqn.getParent() == Fqn.INVALID) {
      return new SymbolPresentation(RbsIcons.RBS_TYPE_ALIAS_ICON, name, shortDescription);
    }

    final var containingFqnJoined = containingFqn.getParent().join();
    final var longDescription = RbsBundle.message("rbs.model.type.alias.longDescription", name, containingFqnJoined);

    return new SymbolPresentation(RbsIcons.RBS_TYPE_ALIAS_ICON, name, shortDescription, longDescription);
  }

  @RequiresBackgroundThread(generateAssertion = false)
  public @NotNull RbsTypeSignature getTypeSignature(final @NotNull Project project, final @NotNull SearchScope searchScope) {
    final var symbolsCache = RbsSymbolsCache.getInstance(project);
    // A cached signature for this scope is returned directly; otherwise it is computed once and
    // stored.
    final var cachedTypeSignature = symbolsCache.getTypeSignature(searchScope, this);

    if (cachedTypeSignature != null) {
      return cachedTypeSignature;
    }

    final var typeSignature = getTypeSignatureImpl(project, searchScope);
    symbolsCache.registerTypeSignature(searchScope, this, typeSignature);

    return typeSignature;
  }

  @RequiresBackgroundThread(generateAssertion = false)
  public @NotNull Map<Integer, RbsTypeAliasTypeVariableSymbol> getTypeVariableSymbols(final @NotNull Project project,
                                                                                      final @NotNull SearchScope searchScope) {
    final var symbolsCache = RbsSymbolsCache.getInstance(project);
    // Same caching scheme as the signature, keyed by scope and this symbol.
    final var cachedTypeVariableSymbols = symbolsCache.getTypeVariables(searchScope, this);

    if (cachedTypeVariableSymbols != null) {
      return cachedTypeVariableSymbols;
    }

    final var typeVariableSymbols = getTypeVariableSymbolsImpl(project, searchScope);
    symbolsCache.registerTypeVariables(searchScope, this, typeVariableSymbols);

    return typeVariableSymbols;
  }

  @Override
  public int hashCode() {
    return myFqn.hashCode();
  }

  @Override
  public @NotNull String toString() {
    return String.format("RbsTypeAliasSymbol{myFqn=%s}", myFqn);
  }

  private @NotNull RbsTypeSignature getTypeSignatureImpl(final @NotNull Project project, final @NotNull SearchScope searchScope) {
    // Gathers every declaration in scope that has this FQN, so an alias declared in several places
    // contributes every signature.
    final var typeDeclarations = RbsTypeDeclarationFqnIndex.getInstance().getElements(project, searchScope, myFqn);

    // Declarations without a signature are dropped rather than passed to the union.
    final var typeSignatures = ContainerUtil.mapNotNull(typeDeclarations, RbsTypeDeclaration::getTypeSignature);

    // When RbsUnionTypeSignature.of yields an empty Optional, the alias is reported as UNTYPED, so
    // callers never receive null.
    return RbsUnionTypeSignature.of(typeSignatures)
      .map(RbsTypeSignature.class::cast)
      .orElse(RbsKeywordTypeSignature.UNTYPED);
  }

  private @NotNull Map<Integer, RbsTypeAliasTypeVariableSymbol> getTypeVariableSymbolsImpl(final @NotNull Project project,
                                                                                           final @NotNull SearchScope searchScope) {
    final var declarations = RbsPsiSymbolDeclarationSearcher.getDeclarations(project, searchScope, this);

    // getOnlyItem returns null unless exactly one declaring element remains, so two declarations
    // of the same alias produce an empty map.
    final var typeDeclaration = declarations.stream()
      .map(PsiSymbolDeclaration::getDeclaringElement)
      .mapMulti(StreamUtil.select(RbsTypeDeclarationElement.class))
      .collect(Collectors.collectingAndThen(Collectors.toList(), ContainerUtil::getOnlyItem));

    if (typeDeclaration == null) {
      return Collections.emptyMap();
    }

    // Keyed by each variable's type-variable index; the map is unmodifiable because it is stored
    // in the shared cache.
    return Collections.unmodifiableMap(
      ContainerUtil.map2Map(
        typeDeclaration.getTypeVariableSymbols(),
        it -> new Pair<>(it.getTypeVariableIndex(), it)
      )
    );
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull Optional<RbsTypeAliasSymbol> find(final @NotNull Project project,
                                                           final @NotNull SearchScope searchScope,
                                                           final @NotNull Fqn fqn) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // The INVALID sentinel is compared by identity and never reaches the index.
    if (fqn == Fqn.INVALID) {
      return Optional.empty();
    }

    final var symbolsCache = RbsSymbolsCache.getInstance(project);
    // The cache answers per scope and FQN; on a miss the lambda checks whether the declaration
    // index holds the FQN as a TYPE_ALIAS.
    final var isTypeAliasFqn = symbolsCache.isTypeAliasFqn(
      searchScope,
      fqn,
      key -> RbsDeclarationFqnIndex.containsValue(
        project,
        searchScope,
        RbsDeclarationFqnIndex.Type.TYPE_ALIAS,
        key
      )
    );

    return isTypeAliasFqn ? Optional.of(new RbsTypeAliasSymbol(fqn)) : Optional.empty();
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull Stream<RbsTypeAliasSymbol> stream(final @NotNull Project project,
                                                           final @NotNull SearchScope searchScope) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Wraps each type-alias FQN the index returns for the scope, without resolving any
    // declarations.
    return RbsDeclarationFqnIndex.getAllValues(project, searchScope, RbsDeclarationFqnIndex.Type.TYPE_ALIAS)
      .stream()
      .map(RbsTypeAliasSymbol::new);
  }
}
