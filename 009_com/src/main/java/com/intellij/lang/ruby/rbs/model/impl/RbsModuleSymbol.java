/*
 * Models an RBS module as a value identified only by its normalized qualified name, with no PSI
 * held. Navigation searches the module's declarations in the whole project, whatever scope a
 * caller uses elsewhere. Self types are looked up in RbsSymbolsCache per search scope and module.
 * On a miss they are computed from the module declarations indexed under this name and then
 * registered in the cache. The static find and stream methods assert read access and consult the
 * declaration index for module entries.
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
import com.intellij.lang.ruby.rbs.psi.index.RbsDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsModuleDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.lang.ruby.rbs.util.RbsFqns;
import com.intellij.model.Pointer;
import com.intellij.model.Symbol;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.CommonProcessors;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.concurrency.annotations.RequiresReadLock;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.navigation.NavigatableSymbol;
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;

/**
 * Two instances built from equivalent names compare equal, so callers can create new symbols
 * freely instead of sharing one instance.
 */
public final class RbsModuleSymbol implements RbsContainerSymbol, NavigatableSymbol {
  @NotNull
  private final Fqn myFqn;


  public RbsModuleSymbol(@NotNull Fqn fqn) {
    // Normalizing once here means equality, cache keys, index lookups and presentation all see the
    // same form of the name.
    myFqn = fqn.normalize();
  }

  @Override
  public void accept(@NotNull RbsSymbolVisitor visitor) {
    visitor.visitModuleSymbol(this);
  }

  @Override
  public @NotNull Pointer<RbsModuleSymbol> createPointer() {
    // A hard pointer is enough because the symbol holds only a name and has no PSI to restore.
    return Pointer.hardPointer(this);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    RbsModuleSymbol that = (RbsModuleSymbol)obj;
    return myFqn.isEquivalentTo(that.myFqn);
  }

  @Override
  public @NotNull Fqn getFqn() {
    return myFqn;
  }

  @Override
  public @NotNull Collection<? extends NavigationTarget> getNavigationTargets(@NotNull Project project) {
    // The search uses the project's full scope. Each declaration is wrapped as a target and the
    // targets are sorted by their natural order, so the returned list has a stable order.
    return RbsPsiSymbolDeclarationSearcher.getDeclarations(project, GlobalSearchScope.allScope(project), this)
      .stream()
      .map(RbsPsiSymbolDeclarationNavigationTarget::new)
      .sorted()
      .toList();
  }

  @Override
  public @NotNull SymbolPresentation getPresentation() {
    @Nls String name = getName();
    @Nls String shortDescription = RbsBundle.message("rbs.model.module.shortDescription", name);

    // When splitting the name yields no parent (Fqn.INVALID), the presentation has only the short
    // description. Otherwise the long description also names the joined parent.
    final Fqn parent = myFqn.split().getParent();
    if (parent == Fqn.INVALID) {
      return new SymbolPresentation(RbsIcons.RBS_MODULE_ICON, name, shortDescription);
    }
    @Nls String longDescription = RbsBundle.message("rbs.model.module.longDescription", name, parent.join());

    return new SymbolPresentation(RbsIcons.RBS_MODULE_ICON, name, shortDescription, longDescription);
  }

  /**
   * The result is cached per search scope. A null from the cache means a miss: the list is
   * computed once and registered, so later calls with the same scope reuse it.
   */
  @RequiresBackgroundThread(generateAssertion = false)
  public @NotNull List<? extends RbsContainerSymbol> getSelfTypeSymbols(@NotNull Project project, @NotNull SearchScope searchScope) {
    RbsSymbolsCache cache = RbsSymbolsCache.getInstance(project);
    List<? extends RbsContainerSymbol> selfTypes = cache.getSelfTypes(searchScope, this);
    if (selfTypes != null) return selfTypes;
    selfTypes = getSelfTypeSymbolsImpl(project, searchScope);
    cache.registerSelfTypes(searchScope, this, selfTypes);
    return selfTypes;
  }

  public @NotNull RbsSingletonSymbol getSingletonSymbol() {
    return new RbsSingletonSymbol(this);
  }

  @Override
  public int hashCode() {
    return myFqn.hashCode();
  }

  @Override
  public @NotNull String toString() {
    return "RbsModuleSymbol{" +
           "myFqn=" + myFqn +
           '}';
  }


  /**
   * The linked set keeps first-seen order and drops a self type that several declarations of the
   * same module resolve to.
   */
  private @NotNull List<? extends RbsContainerSymbol> getSelfTypeSymbolsImpl(@NotNull Project project, @NotNull SearchScope searchScope) {
    Set<RbsContainerSymbol> selfTypes = new LinkedHashSet<>();

    RbsModuleDeclarationFqnIndex.getInstance().processElements(
      project,
      searchScope,
      myFqn,
      CommonProcessors.processAll(decl -> {
        // Checked once per declaration so a long index scan can be cancelled between declarations.
        ProgressManager.checkCanceled();
        // Each self-type name is resolved in the declaration's own resolve scope and relative to
        // its nesting, not in the caller's search scope.
        SearchScope resolveScope = decl.getResolveScope();
        Fqn containerFqn = decl.getFqn();

        for (String typeName : decl.getModuleSelfTypes().keySet()) {
          Collection<? extends Symbol> symbols = RbsResolveUtil.resolveTypeNameInNesting(
            project,
            resolveScope,
            containerFqn,
            typeName
          );

          for (Symbol symbol : symbols) {
            // Only container symbols count as self types; any other resolved symbol is skipped.
            if (symbol instanceof RbsContainerSymbol container) {
              selfTypes.add(container);
            }
          }
        }
      })
    );

    // If nothing was declared or nothing resolved to a container, Object's class becomes the
    // single self type, so the list is never empty.
    if (selfTypes.isEmpty()) {
      selfTypes.add(new RbsClassSymbol(RbsFqns.OBJECT_FQN));
    }

    return List.copyOf(selfTypes);
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull Optional<RbsModuleSymbol> find(@NotNull Project project, @NotNull SearchScope searchScope, @NotNull Fqn fqn) {
    // Checks at run time what the annotation only documents.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // An invalid name returns empty without querying the cache or the index.
    if (fqn == Fqn.INVALID) return Optional.empty();

    // The lambda gives the cache the index query that decides whether this name has a module
    // declaration in the scope.
    final boolean isModule = RbsSymbolsCache.getInstance(project).isModuleFqn(
      searchScope,
      fqn,
      key -> RbsDeclarationFqnIndex.containsValue(
        project,
        searchScope,
        RbsDeclarationFqnIndex.Type.MODULE,
        key
      )
    );
    return isModule ? Optional.of(new RbsModuleSymbol(fqn)) : Optional.empty();
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull Stream<RbsModuleSymbol> stream(@NotNull Project project, @NotNull SearchScope searchScope) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Each module name the index reports in the scope is wrapped in a new symbol.
    return RbsDeclarationFqnIndex
      .getAllValues(project, searchScope, RbsDeclarationFqnIndex.Type.MODULE)
      .stream()
      .map(RbsModuleSymbol::new);
  }
}
