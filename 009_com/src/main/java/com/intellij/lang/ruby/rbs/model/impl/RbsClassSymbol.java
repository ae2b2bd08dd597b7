/*
 * Represents an RBS class by its normalized fully qualified name, with equality based on name
 * equivalence rather than identity. Lookups go through RbsSymbolsCache. find checks the
 * class-declaration index through the cache, and stream turns every indexed class name into a
 * symbol. getSuperclassSymbol resolves the superclass name written in each declaration of this
 * class, then caches the result for each search scope. Navigation gathers declarations across the
 * whole project, and presentation names the class plus its enclosing namespace when there is one.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.cache.RbsSymbolsCache;
import com.intellij.lang.ruby.rbs.model.navigation.RbsPsiSymbolDeclarationNavigationTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.model.psi.RbsResolveUtil;
import com.intellij.lang.ruby.rbs.psi.index.RbsClassDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsClassDeclarationMixin;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.lang.ruby.rbs.util.RbsFqns;
import com.intellij.model.Pointer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.CommonProcessors;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.navigation.NavigatableSymbol;
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;
import org.jetbrains.plugins.ruby.util.StreamUtil;

public final class RbsClassSymbol implements RbsContainerSymbol, NavigatableSymbol {
  private final @NotNull Fqn myFqn;

  public RbsClassSymbol(@NotNull Fqn fqn) {
    // Stored normalized so that equals and hashCode, both derived from this field alone, work on
    // the canonical form of the name.
    myFqn = fqn.normalize();
  }

  @Override
  public void accept(@NotNull RbsSymbolVisitor visitor) {
    visitor.visitClassSymbol(this);
  }

  @Override
  public @NotNull Pointer<RbsClassSymbol> createPointer() {
    // The symbol holds only a name and no PSI, so the pointer simply keeps this instance.
    return Pointer.hardPointer(this);
  }

  @Override
  public boolean equals(@Nullable Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    RbsClassSymbol symbol = (RbsClassSymbol)object;
    // Two symbols are equal when their names are equivalent, even if the Fqn objects themselves
    // differ.
    return myFqn.isEquivalentTo(symbol.myFqn);
  }

  @Override
  public int hashCode() {
    return myFqn.hashCode();
  }

  @Override
  public @NotNull Fqn getFqn() {
    return myFqn;
  }

  @Override
  public @NotNull Collection<? extends NavigationTarget> getNavigationTargets(@NotNull Project project) {
    // Navigation always searches the whole project, whatever scope other callers use.
    SearchScope maximalSearchScope = GlobalSearchScope.allScope(project);

    // Each found declaration becomes a target, and sorting gives them a stable order.
    return RbsPsiSymbolDeclarationSearcher.getDeclarations(project, maximalSearchScope, this).stream()
      .map(RbsPsiSymbolDeclarationNavigationTarget::new)
      .sorted()
      .toList();
  }

  @Override
  public @NotNull SymbolPresentation getPresentation() {
    String name = getName();
    String shortDescription = RbsBundle.message("rbs.model.class.shortDescription", name);

    // The split name exposes the enclosing namespace; when its parent is Fqn.INVALID, only the
    // short description is built.
    Fqn fqn = myFqn.split();
    if (fqn.getParent() == Fqn.INVALID) {
      return new SymbolPresentation(RbsIcons.RBS_CLASS_ICON, name, shortDescription);
    }

    String longDescription = RbsBundle.message("rbs.model.class.longDescription", name, fqn.getParent().join());

    return new SymbolPresentation(RbsIcons.RBS_CLASS_ICON, name, shortDescription, longDescription);
  }

  public @NotNull RbsSingletonSymbol getSingletonSymbol() {
    // A new wrapper is created on each call; it is not cached here.
    return new RbsSingletonSymbol(this);
  }

  @RequiresBackgroundThread(generateAssertion = false)
  public @Nullable RbsClassSymbol getSuperclassSymbol(@NotNull Project project,
                                                      @NotNull SearchScope searchScope) {
    RbsSymbolsCache cache = RbsSymbolsCache.getInstance(project);

    // Only a cached RbsClassSymbol counts as a hit; any other result, including null, falls
    // through to the index scan.
    RbsContainerSymbol rbsSymbol = cache.getSuperclass(searchScope, this);
    if (rbsSymbol instanceof RbsClassSymbol symbol) {
      return symbol;
    }

    RbsClassSymbol superclassSymbol = getSuperclassSymbolImpl(project, searchScope);
    // The result is stored for this scope so that later calls skip the index scan.
    cache.registerSuperclass(searchScope, this, superclassSymbol);

    return superclassSymbol;
  }

  @Override
  public @NotNull String toString() {
    return "RbsClassSymbol{" +
           "myFqn=" + myFqn +
           '}';
  }

  private @Nullable RbsClassSymbol getSuperclassSymbolImpl(@NotNull Project project,
                                                           @NotNull SearchScope searchScope) {
    // A class may have several declarations, so distinct superclass candidates from all of them
    // are collected here.
    List<RbsClassSymbol> superclasses = new ArrayList<>();

    RbsClassDeclarationFqnIndex.getInstance().processElements(
      project,
      searchScope,
      myFqn,
      CommonProcessors.processAll((RbsClassDeclarationMixin declaration) -> {
        // The index scan can visit many declarations, so cancellation is checked for each one.
        ProgressManager.checkCanceled();

        // The superclass name is resolved relative to the namespace that encloses the declaration,
        // not this class's own name.
        Fqn containerFqn = declaration.getFqn().getParent();
        String superclassName = declaration.getSuperclassName();

        // A declaration that names no superclass adds nothing.
        if (superclassName == null) {
          return;
        }

        // Resolution may yield several symbols; only class symbols are kept, and duplicates are
        // skipped, so two declarations naming the same superclass count once.
        RbsResolveUtil.resolveTypeNameInNesting(project, declaration.getResolveScope(), containerFqn, superclassName).stream()
          .mapMulti(StreamUtil.select(RbsClassSymbol.class))
          .filter(symbol -> !superclasses.contains(symbol))
          .forEach(superclasses::add);
      })
    );

    // No single declared superclass: fall back to the implicit Ruby hierarchy (Object < BasicObject)
    if (superclasses.size() != 1) {
      // Both zero candidates and conflicting ones are discarded. For example, Object gets
      // BasicObject, BasicObject gets nothing, and any other class such as Foo gets Object.
      superclasses.clear();

      if (myFqn.isEquivalentTo(RbsFqns.OBJECT_FQN)) {
        superclasses.add(new RbsClassSymbol(RbsFqns.BASIC_OBJECT_FQN));
      } else if (!myFqn.isEquivalentTo(RbsFqns.BASIC_OBJECT_FQN)) {
        superclasses.add(new RbsClassSymbol(RbsFqns.OBJECT_FQN));
      }
    }

    // Returns the single item, or null when the list is empty, which happens only for BasicObject.
    return ContainerUtil.getOnlyItem(superclasses);
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull Optional<RbsClassSymbol> find(@NotNull Project project,
                                                       @NotNull SearchScope searchScope,
                                                       @NotNull Fqn fqn) {
    // Fails early without read access, since the cache and index queries below need it.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // An invalid name can never be a class, so no lookup is done.
    if (fqn == Fqn.INVALID) {
      return Optional.empty();
    }

    // The cache answers from earlier results for this scope; on a miss, the lambda asks the
    // declaration index whether a CLASS entry exists for the key.
    if (RbsSymbolsCache.getInstance(project).isClassFqn(
      searchScope,
      fqn,
      key -> RbsDeclarationFqnIndex.containsValue(project, searchScope, RbsDeclarationFqnIndex.Type.CLASS, key)
    )) {
      return Optional.of(new RbsClassSymbol(fqn));
    }

    return Optional.empty();
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull Stream<RbsClassSymbol> stream(@NotNull Project project,
                                                       @NotNull SearchScope searchScope) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Produces one symbol per indexed class name, and each constructor normalizes its name.
    return RbsDeclarationFqnIndex.getAllValues(project, searchScope, RbsDeclarationFqnIndex.Type.CLASS).stream()
      .map(RbsClassSymbol::new);
  }
}
