/*
 * Caches RBS symbol lookup results per project, with a separate set of caches for each search
 * scope. getInstance finds the project service and asks it for the Instance that belongs to a
 * scope. Before returning it, getCache adds up the project-root and RBS per-file modification
 * counts. When that sum differs from the last one seen, it drops every scope's Instance, so
 * results computed before roots or RBS files changed are not reused. Each Instance holds one cache
 * per kind of query, which callers fill and read themselves; this class only creates, exposes and
 * clears them.
 */
package com.intellij.lang.ruby.rbs.model.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.intellij.lang.ruby.rbs.model.api.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.api.RbsQualifiedNameSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsContainerTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.psi.index.RbsDeclarationFqnIndex;
import com.intellij.model.Pointer;
import com.intellij.model.Symbol;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.LowMemoryWatcher;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.psi.search.SearchScope;
import com.intellij.ruby.rbs.common.psi.data.RbsMethodTypeSignature;
import com.intellij.ruby.rbs.common.psi.data.RbsTypeSignature;
import com.intellij.ruby.rbs.common.util.Fqn;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.MultiMap;

import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.cache.IdempotentCache;

@Service(Service.Level.PROJECT)
public final class RbsSymbolsCache implements Disposable {
  private final Project myProject;
  /**
   * Holds at most 100 scopes. A scope that is not present gets a new, empty Instance from the
   * loader, so getCache always returns an Instance.
   */
  private final LoadingCache<@NotNull SearchScope, @NotNull Instance> myCache;
  /**
   * Last combined modification stamp seen, and also the lock object in getCache. It starts at 0,
   * so the first call with a nonzero stamp clears the cache, which is still empty at that point.
   */
  private final AtomicLong myStamp = new AtomicLong();

  public RbsSymbolsCache(@NotNull Project project) {
    myProject = project;
    myCache = Caffeine.newBuilder()
      .maximumSize(100)
      .build(searchScope -> new Instance(project));
    // The listener is tied to this service as its parent disposable, so it goes away with the
    // service. On low memory every Instance is dropped, and each one is rebuilt lazily on its next
    // request.
    LowMemoryWatcher.register(myCache::invalidateAll, this);
  }

  @Override
  public void dispose() {
    // Releases every per-scope Instance when the project service is disposed.
    myCache.invalidateAll();
  }

  @RequiresReadLock
  private @NotNull Instance getCache(@NotNull SearchScope searchScope) {
    // Checks the read-lock precondition from the annotation, because both modification counts
    // below are read under it.
    ThreadingAssertions.softAssertReadAccess();

    // The stamp is a sum. For example, a roots count of 5 and an RBS count of 7 give 12, and a
    // later 5 + 8 gives 13. While both counters only grow, any change in either one changes the
    // sum.
    var stamp =
      ProjectRootManager.getInstance(myProject).getModificationCount()
      + RbsModificationTrackers.getInstance(myProject).getPerFileElementTypeModificationTracker().getModificationCount();

    // Drop all cached instances once project roots or RBS files have changed
    synchronized (myStamp) {
      // getAndSet stores the new stamp and returns the old one in a single call. The synchronized
      // block makes the compare and the invalidateAll one step among threads, so two threads
      // seeing the same change clear the cache together rather than racing.
      if (myStamp.getAndSet(stamp) != stamp) {
        myCache.invalidateAll();
      }
    }

    // Builds the Instance on the first request for this scope. Scopes that are equal as cache keys
    // share one Instance.
    return myCache.get(searchScope);
  }

  public static @NotNull Instance getInstance(@NotNull Project project, @NotNull SearchScope searchScope) {
    // Public entry point, which resolves the per-project service first.
    return project.getService(RbsSymbolsCache.class).getCache(searchScope);
  }

  @SuppressWarnings("UnstableApiUsage")
  public static final class Instance {
    private final Cache<@NotNull Symbol, @NotNull List<RbsContainerSymbol>> myAllAncestors;
    private final Cache<@NotNull Symbol, @NotNull List<RbsContainerSymbol>> myDirectAncestors;
    private final Cache<@NotNull Symbol, @NotNull List<RbsContainerSymbol>> myDirectSuperclasses;
    private final Cache<@NotNull Symbol, @NotNull List<RbsContainerSymbol>> mySelfTypes;

    /**
     * For each symbol, maps related containers to functions that turn one type signature into
     * another.
     */
    private final Cache<@NotNull Symbol, @NotNull Map<RbsContainerSymbol, Function<RbsTypeSignature, RbsTypeSignature>>> myTypeVariableBindings;

    /**
     * Uses a MultiMap, so one Integer key can hold several pointers. The type alias map on the
     * next field holds only one pointer per key.
     */
    private final Cache<@NotNull Symbol, @NotNull MultiMap<Integer, Pointer<RbsContainerTypeVariableSymbol>>> myContainerTypeVariablePointers;
    private final Cache<@NotNull Symbol, @NotNull Map<Integer, Pointer<RbsTypeAliasTypeVariableSymbol>>> myTypeAliasTypeVariablePointers;

    private final Cache<@NotNull Symbol, @NotNull List<Symbol>> myDirectChildren;
    private final Cache<@NotNull Symbol, @NotNull List<RbsQualifiedNameSymbol>> myDirectConstants;

    private final Cache<@NotNull Symbol, @NotNull RbsTypeSignature> myTypeSignatures;
    private final Cache<@NotNull Symbol, @NotNull List<RbsMethodTypeSignature>> myMethodTypeSignatures;

    private final Cache<@NotNull RbsClassSymbol, @NotNull List<RbsClassSymbol>> myTargetClasses;
    private final Cache<@NotNull RbsModuleSymbol, @NotNull List<RbsModuleSymbol>> myTargetModules;

    /**
     * Keyed by the index's declaration Type rather than by a symbol.
     */
    private final Cache<RbsDeclarationFqnIndex.@NotNull Type, @NotNull SequencedSet<Fqn>> myDeclarationFqns;

    /**
     * Keyed by a global variable name string, with a Boolean value per name.
     */
    private final Cache<@NotNull String, @NotNull Boolean> myGlobalVariableNames;

    /**
     * Read once, when the class is initialized. Math.max turns a negative registry value into 0,
     * and a maximum size of 0 leaves these caches holding essentially nothing.
     */
    private static final long DEFAULT_MAXIMUM_SIZE = Math.max(0, Registry.get("rbs.symbols.cache.size").asInteger());

    /**
     * Each field is given a raw IdempotentCache, hence the rawtypes suppression. Every wrapper
     * gets the project and its own Caffeine cache.
     */
    @SuppressWarnings("rawtypes")
    private Instance(@NotNull Project project) {
      myAllAncestors =
        new IdempotentCache(project, Caffeine.newBuilder().maximumSize(DEFAULT_MAXIMUM_SIZE).build());
      myDirectAncestors =
        new IdempotentCache(project, Caffeine.newBuilder().maximumSize(DEFAULT_MAXIMUM_SIZE).build());
      myDirectSuperclasses =
        new IdempotentCache(project, Caffeine.newBuilder().maximumSize(DEFAULT_MAXIMUM_SIZE).build());
      mySelfTypes =
        new IdempotentCache(project, Caffeine.newBuilder().maximumSize(DEFAULT_MAXIMUM_SIZE).build());

      myTypeVariableBindings =
        new IdempotentCache(project, Caffeine.newBuilder().maximumSize(DEFAULT_MAXIMUM_SIZE).build());

      myContainerTypeVariablePointers =
        new IdempotentCache(project, Caffeine.newBuilder().maximumSize(DEFAULT_MAXIMUM_SIZE).build());
      myTypeAliasTypeVariablePointers =
        new IdempotentCache(project, Caffeine.newBuilder().maximumSize(DEFAULT_MAXIMUM_SIZE).build());

      myDirectChildren =
        new IdempotentCache(project, Caffeine.newBuilder().maximumSize(DEFAULT_MAXIMUM_SIZE).build());
      myDirectConstants =
        new IdempotentCache(project, Caffeine.newBuilder().maximumSize(DEFAULT_MAXIMUM_SIZE).build());

      myTypeSignatures =
        new IdempotentCache(project, Caffeine.newBuilder().maximumSize(DEFAULT_MAXIMUM_SIZE).build());
      myMethodTypeSignatures =
        new IdempotentCache(project, Caffeine.newBuilder().maximumSize(DEFAULT_MAXIMUM_SIZE).build());

      myTargetClasses =
        new IdempotentCache(project, Caffeine.newBuilder().maximumSize(DEFAULT_MAXIMUM_SIZE).build());
      myTargetModules =
        new IdempotentCache(project, Caffeine.newBuilder().maximumSize(DEFAULT_MAXIMUM_SIZE).build());

      // The only cache here without a size bound, so it keeps one entry per distinct Type key
      // until the whole Instance is dropped.
      myDeclarationFqns =
        new IdempotentCache(project, Caffeine.newBuilder().build());

      myGlobalVariableNames =
        new IdempotentCache(project, Caffeine.newBuilder().maximumSize(DEFAULT_MAXIMUM_SIZE).build());
    }

    /**
     * Each getter returns the live cache itself, not a copy. Entries a caller puts into it are
     * seen by every other caller of this Instance.
     */
    public @NotNull Cache<@NotNull Symbol, @NotNull List<RbsContainerSymbol>> getAllAncestors() {
      return myAllAncestors;
    }

    public @NotNull Cache<@NotNull Symbol, @NotNull MultiMap<Integer, Pointer<RbsContainerTypeVariableSymbol>>>
    getContainerTypeVariablePointers() {
      return myContainerTypeVariablePointers;
    }

    public @NotNull Cache<RbsDeclarationFqnIndex.@NotNull Type, @NotNull SequencedSet<Fqn>> getDeclarationFqns() {
      return myDeclarationFqns;
    }

    public @NotNull Cache<@NotNull Symbol, @NotNull List<RbsContainerSymbol>> getDirectAncestors() {
      return myDirectAncestors;
    }

    public @NotNull Cache<@NotNull Symbol, @NotNull List<Symbol>> getDirectChildren() {
      return myDirectChildren;
    }

    public @NotNull Cache<@NotNull Symbol, @NotNull List<RbsQualifiedNameSymbol>> getDirectConstants() {
      return myDirectConstants;
    }

    public @NotNull Cache<@NotNull Symbol, @NotNull List<RbsContainerSymbol>> getDirectSuperclasses() {
      return myDirectSuperclasses;
    }

    public @NotNull Cache<@NotNull String, @NotNull Boolean> getGlobalVariableNames() {
      return myGlobalVariableNames;
    }

    public @NotNull Cache<@NotNull Symbol, @NotNull List<RbsMethodTypeSignature>> getMethodTypeSignatures() {
      return myMethodTypeSignatures;
    }

    public @NotNull Cache<@NotNull Symbol, @NotNull List<RbsContainerSymbol>> getSelfTypes() {
      return mySelfTypes;
    }

    public @NotNull Cache<@NotNull RbsClassSymbol, @NotNull List<RbsClassSymbol>> getTargetClasses() {
      return myTargetClasses;
    }

    public @NotNull Cache<@NotNull RbsModuleSymbol, @NotNull List<RbsModuleSymbol>> getTargetModules() {
      return myTargetModules;
    }

    public @NotNull Cache<@NotNull Symbol, @NotNull Map<Integer, Pointer<RbsTypeAliasTypeVariableSymbol>>>
    getTypeAliasTypeVariablePointers() {
      return myTypeAliasTypeVariablePointers;
    }

    public @NotNull Cache<@NotNull Symbol, @NotNull RbsTypeSignature> getTypeSignatures() {
      return myTypeSignatures;
    }

    public @NotNull Cache<@NotNull Symbol, @NotNull Map<RbsContainerSymbol, Function<RbsTypeSignature, RbsTypeSignature>>>
    getTypeVariableBindings() {
      return myTypeVariableBindings;
    }
  }
}
