/*
 * Caches derived RBS symbol data per project and per search scope, so that resolution work done
 * once can be reused. A project-level CachedValue holds a Caffeine map from search scope to a set
 * of bounded caches, one per kind of data. That whole map is dropped whenever RBS PSI changes or
 * memory runs low. Callers read with a get method, which returns null on a miss, then compute the
 * value and store it with the matching register method. The is methods instead compute a missing
 * boolean through the mapper they are given. Type variables are stored as pointers and resolved
 * again on each read.
 */
package com.intellij.lang.ruby.rbs.model.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.intellij.lang.ruby.rbs.RbsLanguage;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsContainerTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.psi.data.RbsMethodTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.model.Symbol;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.LowMemoryWatcher;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.IdempotenceChecker;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.utils.RubyPluginUtil;

@Service(Service.Level.PROJECT)
public final class RbsSymbolsCache {
  private final Project myProject;

  /**
   * The callback calls getCache() when it fires, so it clears whichever outer map is live at that
   * moment rather than one captured when the service was created.
   */
  public RbsSymbolsCache(@NotNull Project project) {
    myProject = project;
    // Drop all cached data when memory runs low
    LowMemoryWatcher.register(() -> getCache().invalidateAll(), RubyPluginUtil.getUnloadAwareDisposable(project));
  }

  /**
   * Null means nothing is stored for this symbol in this scope: it was never registered, was
   * evicted, or the cache was reset. Callers should treat null as "compute and register".
   */
  public @Nullable List<? extends RbsContainerSymbol> getAllAncestors(@NotNull SearchScope searchScope, @NotNull Symbol symbol) {
    return getCache(searchScope).myAllAncestors.getIfPresent(symbol);
  }

  public @Nullable List<? extends RbsContainerSymbol> getAncestors(@NotNull SearchScope searchScope, @NotNull Symbol symbol) {
    return getCache(searchScope).myAncestors.getIfPresent(symbol);
  }

  public @Nullable List<RbsMethodTypeSignature> getMethodTypeSignatures(@NotNull SearchScope searchScope, @NotNull Symbol symbol) {
    return getCache(searchScope).myMethodTypeSignatures.getIfPresent(symbol);
  }

  /**
   * Null also results when the symbol has no superclass, because registerSuperclass stores nothing
   * for null. Such symbols are therefore looked up as misses every time.
   */
  public @Nullable RbsContainerSymbol getSuperclass(@NotNull SearchScope searchScope, @NotNull Symbol symbol) {
    return getCache(searchScope).mySuperclasses.getIfPresent(symbol);
  }

  public @Nullable List<? extends RbsContainerSymbol> getSelfTypes(@NotNull SearchScope searchScope, @NotNull Symbol symbol) {
    return getCache(searchScope).mySelfTypes.getIfPresent(symbol);
  }

  public @Nullable RbsTypeSignature getTypeSignature(@NotNull SearchScope searchScope, @NotNull Symbol symbol) {
    return getCache(searchScope).myTypeSignatures.getIfPresent(symbol);
  }

  public @Nullable Map<RbsContainerSymbol, Function<RbsTypeSignature, RbsTypeSignature>> getTypeVariableBinding(@NotNull SearchScope searchScope, @NotNull Symbol symbol) {
    return getCache(searchScope).myTypeVariableBindings.getIfPresent(symbol);
  }

  /**
   * Resolves every stored pointer back to a symbol, grouped under the same integer keys used at
   * registration, into a fresh MultiMap the caller may change. Returns null on a miss, and also
   * when any one pointer no longer resolves, so that the caller recomputes the whole set.
   */
  public @Nullable MultiMap<Integer, RbsContainerTypeVariableSymbol> getTypeVariables(@NotNull SearchScope searchScope,
                                                                                     @NotNull RbsContainerSymbol symbol) {
    MultiMap<Integer, RbsContainerTypeVariableSymbol> typeVariables = new MultiMap<>();

    MultiMap<Integer, Pointer<RbsContainerTypeVariableSymbol>> typeVariablePointers = getCache(searchScope).myContainerTypeVariablePointers.getIfPresent(symbol);
    if (typeVariablePointers == null) {
      return null;
    }

    for (Map.Entry<Integer, Collection<Pointer<RbsContainerTypeVariableSymbol>>> entry : typeVariablePointers.toHashMap().entrySet()) {
      for (Pointer<RbsContainerTypeVariableSymbol> pointer : entry.getValue()) {
        RbsContainerTypeVariableSymbol candidate = pointer.dereference();
        if (candidate == null) {
          // A stale pointer invalidates the whole cached entry
          getCache(searchScope).myContainerTypeVariablePointers.invalidate(symbol);
          return null;
        }
        typeVariables.putValue(entry.getKey(), candidate);
      }
    }

    return typeVariables;
  }

  /**
   * Works like the container overload, but each key maps to one variable and a key may be null.
   * The returned map is read-only.
   */
  public @Nullable Map<@Nullable Integer, RbsTypeAliasTypeVariableSymbol> getTypeVariables(@NotNull SearchScope searchScope,
                                                                                           @NotNull RbsTypeAliasSymbol symbol) {
    Map<Integer, RbsTypeAliasTypeVariableSymbol> typeVariables = new HashMap<>();

    Map<@Nullable Integer, Pointer<RbsTypeAliasTypeVariableSymbol>> typeVariablePointers = getCache(searchScope).myTypeAliasTypeVariablePointers.getIfPresent(symbol);
    if (typeVariablePointers == null) {
      return null;
    }

    for (Map.Entry<@Nullable Integer, Pointer<RbsTypeAliasTypeVariableSymbol>> entry : typeVariablePointers.entrySet()) {
      RbsTypeAliasTypeVariableSymbol candidate = entry.getValue().dereference();
      if (candidate == null) {
        // A stale pointer invalidates the whole cached entry
        getCache(searchScope).myTypeAliasTypeVariablePointers.invalidate(symbol);
        return null;
      }
      typeVariables.put(entry.getKey(), candidate);
    }

    // Wrapping keeps callers from changing the result, since it is built fresh on each read and
    // never written back to the cache.
    return Collections.unmodifiableMap(typeVariables);
  }

  public @Nullable List<? extends Symbol> getChildren(@NotNull SearchScope searchScope, @NotNull Symbol symbol) {
    return getCache(searchScope).myChildren.getIfPresent(symbol);
  }

  /**
   * The Fqn is normalized first so that equivalent spellings share one entry. On a miss, Caffeine
   * runs the mapper with the normalized Fqn and stores its answer for later calls in this scope.
   */
  public boolean isClassFqn(@NotNull SearchScope searchScope,
                            @NotNull Fqn fqn,
                            @NotNull Function<Fqn, @NotNull Boolean> mapper) {
    return getCache(searchScope).myClassFqns.get(fqn.normalize(), mapper);
  }

  public boolean isConstantFqn(@NotNull SearchScope searchScope,
                               @NotNull Fqn fqn,
                               @NotNull Function<Fqn, @NotNull Boolean> mapper) {
    return getCache(searchScope).myConstantFqns.get(fqn.normalize(), mapper);
  }

  /**
   * Unlike the Fqn lookups, the name is used as the key exactly as given, with no normalization.
   */
  public boolean isGlobalVariableName(@NotNull SearchScope searchScope,
                                      @NotNull String name,
                                      @NotNull Function<String, @Nullable Boolean> mapper) {
    return getCache(searchScope).myGlobalVariableNames.get(name, mapper);
  }

  public boolean isInterfaceFqn(@NotNull SearchScope searchScope,
                                @NotNull Fqn fqn,
                                @NotNull Function<Fqn, @Nullable Boolean> mapper) {
    return getCache(searchScope).myInterfaceFqns.get(fqn.normalize(), mapper);
  }

  public boolean isModuleFqn(@NotNull SearchScope searchScope,
                             @NotNull Fqn fqn,
                             @NotNull Function<Fqn, @NotNull Boolean> mapper) {
    return getCache(searchScope).myModuleFqns.get(fqn.normalize(), mapper);
  }

  public boolean isTypeAliasFqn(@NotNull SearchScope searchScope,
                                @NotNull Fqn fqn,
                                @NotNull Function<Fqn, @NotNull Boolean> mapper) {
    return getCache(searchScope).myTypeAliasFqns.get(fqn.normalize(), mapper);
  }

  /**
   * List.copyOf stores an unmodifiable snapshot, so later changes to the caller's list do not
   * reach the cache. It also throws NullPointerException on a null element.
   */
  public void registerAllAncestors(@NotNull SearchScope searchScope,
                                   @NotNull Symbol symbol,
                                   @NotNull List<? extends @NotNull RbsContainerSymbol> ancestors) {
    register(getCache(searchScope).myAllAncestors, symbol, List.copyOf(ancestors));
  }

  public void registerAncestors(@NotNull SearchScope searchScope,
                                @NotNull Symbol symbol,
                                @NotNull List<? extends @NotNull RbsContainerSymbol> ancestors) {
    register(getCache(searchScope).myAncestors, symbol, List.copyOf(ancestors));
  }

  public void registerMethodTypeSignatures(@NotNull SearchScope searchScope,
                                           @NotNull Symbol symbol,
                                           @NotNull List<@NotNull RbsMethodTypeSignature> typeSignatures) {
    register(getCache(searchScope).myMethodTypeSignatures, symbol, List.copyOf(typeSignatures));
  }

  /**
   * A null superclass is skipped because Caffeine rejects null values. As a result, a lookup
   * cannot tell "no superclass" apart from "not yet computed".
   */
  public void registerSuperclass(@NotNull SearchScope searchScope,
                                 @NotNull Symbol symbol,
                                 @Nullable RbsContainerSymbol superclass) {
    if (superclass != null) {
      register(getCache(searchScope).mySuperclasses, symbol, superclass);
    }
  }

  public void registerSelfTypes(@NotNull SearchScope searchScope,
                                @NotNull Symbol symbol,
                                @NotNull List<? extends @NotNull RbsContainerSymbol> selfTypes) {
    register(getCache(searchScope).mySelfTypes, symbol, List.copyOf(selfTypes));
  }

  public void registerTypeSignature(@NotNull SearchScope searchScope,
                                    @NotNull Symbol symbol,
                                    @NotNull RbsTypeSignature typeSignature) {
    register(getCache(searchScope).myTypeSignatures, symbol, typeSignature);
  }

  /**
   * Map.copyOf stores an unmodifiable snapshot of the binding and rejects null keys or values.
   */
  public void registerTypeVariableBinding(@NotNull SearchScope searchScope,
                                          @NotNull Symbol symbol,
                                          @NotNull Map<? extends RbsContainerSymbol, Function<RbsTypeSignature, RbsTypeSignature>> binding) {
    register(getCache(searchScope).myTypeVariableBindings, symbol, Map.copyOf(binding));
  }

  /**
   * Symbols are turned into pointers before storing, so that a later read can detect a variable
   * that no longer resolves and drop the entry instead of returning a stale symbol. Example: index
   * 0 with two variables becomes index 0 with two pointers, kept in the same order.
   */
  public void registerTypeVariables(@NotNull SearchScope searchScope,
                                    @NotNull RbsContainerSymbol symbol,
                                    @NotNull MultiMap<Integer, RbsContainerTypeVariableSymbol> typeVariables) {
    MultiMap<Integer, Pointer<RbsContainerTypeVariableSymbol>> typeVariablePointers = new MultiMap<>();

    typeVariables.toHashMap().forEach((index, symbols) -> {
      typeVariablePointers.putValues(index, ContainerUtil.map(symbols, RbsContainerTypeVariableSymbol::createPointer));
    });

    register(getCache(searchScope).myContainerTypeVariablePointers, symbol, typeVariablePointers);
  }

  /**
   * Pointers are built per entry just as in the container overload. A null index key is carried
   * over unchanged.
   */
  public void registerTypeVariables(@NotNull SearchScope searchScope,
                                    @NotNull RbsTypeAliasSymbol symbol,
                                    @NotNull Map<@Nullable Integer, RbsTypeAliasTypeVariableSymbol> typeVariables) {
    Map<Integer, Pointer<RbsTypeAliasTypeVariableSymbol>> typeVariablePointers = typeVariables.entrySet()
      .stream()
      .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().createPointer()));

    register(getCache(searchScope).myTypeAliasTypeVariablePointers, symbol, typeVariablePointers);
  }

  public void registerChildren(@NotNull SearchScope searchScope, @NotNull Symbol symbol, @NotNull List<? extends Symbol> children) {
    register(getCache(searchScope).myChildren, symbol, List.copyOf(children));
  }

  /**
   * The outer cache sits in a CachedValue on the project that depends on the RBS-language PSI
   * modification tracker. After any RBS PSI change, the next call builds a new, empty map,
   * discarding data for every scope at once. The outer map itself has no size bound and creates an
   * empty MyCache the first time each scope is asked for.
   */
  private @NotNull LoadingCache<SearchScope, MyCache> getCache() {
    LoadingCache<SearchScope, MyCache> cachedValue = CachedValuesManager.getManager(myProject)
      .getCachedValue(myProject, () -> {
        LoadingCache<SearchScope, MyCache> cache = Caffeine.newBuilder()
          .build(scope -> new MyCache());
        ModificationTracker dependency = PsiModificationTracker.getInstance(myProject).forLanguage(RbsLanguage.getInstance());
        return CachedValueProvider.Result.create(cache, dependency);
      });
    return cachedValue;
  }

  /**
   * Scopes are told apart by SearchScope equality, and each gets its own MyCache. Values
   * registered under one scope are therefore never visible from another, even for the same symbol.
   */
  private @NotNull MyCache getCache(@NotNull SearchScope searchScope) {
    return getCache().get(searchScope);
  }

  /**
   * Returns the project-level instance of this service, which owns the cache for that project.
   */
  public static @NotNull RbsSymbolsCache getInstance(@NotNull Project project) {
    return project.getService(RbsSymbolsCache.class);
  }

  /**
   * If the key already has a value, the new one is checked for equivalence with it through
   * IdempotenceChecker. That check surfaces computations that give different answers for the same
   * key. Put then stores the new value, replacing the old.
   */
  private static <K, V> void register(@NotNull Cache<K, V> cache, @NotNull K key, @NotNull V value) {
    V existing = cache.getIfPresent(key);
    if (existing != null) {
      IdempotenceChecker.checkEquivalence(existing, value, key.getClass(), null);
    }
    cache.put(key, value);
  }

  /**
   * Holds one bounded cache per kind of data for a single search scope. Each cache keeps at most
   * 1000 entries, and Caffeine evicts beyond that by its size policy, so a value registered
   * earlier may be missing on a later read.
   */
  private static class MyCache {
    private final Cache<Symbol, List<RbsContainerSymbol>> myAllAncestors = Caffeine.newBuilder()
      .maximumSize(1000)
      .build();
    private final Cache<Symbol, List<RbsContainerSymbol>> myAncestors = Caffeine.newBuilder()
      .maximumSize(1000)
      .build();
    private final Cache<Symbol, RbsContainerSymbol> mySuperclasses = Caffeine.newBuilder()
      .maximumSize(1000)
      .build();
    private final Cache<Symbol, List<RbsContainerSymbol>> mySelfTypes = Caffeine.newBuilder()
      .maximumSize(1000)
      .build();
    private final Cache<Symbol, Map<RbsContainerSymbol, Function<RbsTypeSignature, RbsTypeSignature>>> myTypeVariableBindings = Caffeine.newBuilder()
      .maximumSize(1000)
      .build();
    /**
     * Holds pointers rather than symbols, written and read only through the registerTypeVariables
     * and getTypeVariables overloads for container symbols.
     */
    private final Cache<Symbol, MultiMap<Integer, Pointer<RbsContainerTypeVariableSymbol>>> myContainerTypeVariablePointers = Caffeine.newBuilder()
      .maximumSize(1000)
      .build();
    /**
     * Alias counterpart of the container pointers above; its keys may be null.
     */
    private final Cache<Symbol, Map<@Nullable Integer, Pointer<RbsTypeAliasTypeVariableSymbol>>> myTypeAliasTypeVariablePointers = Caffeine.newBuilder()
      .maximumSize(1000)
      .build();
    private final Cache<Symbol, List<Symbol>> myChildren = Caffeine.newBuilder()
      .maximumSize(1000)
      .build();
    private final Cache<Symbol, RbsTypeSignature> myTypeSignatures = Caffeine.newBuilder()
      .maximumSize(1000)
      .build();
    private final Cache<Symbol, List<RbsMethodTypeSignature>> myMethodTypeSignatures = Caffeine.newBuilder()
      .maximumSize(1000)
      .build();
    /**
     * Holds boolean answers for the is lookups, keyed by normalized Fqn. These are filled on
     * demand through the callers' mappers, never by register.
     */
    private final Cache<Fqn, Boolean> myClassFqns = Caffeine.newBuilder()
      .maximumSize(1000)
      .build();
    private final Cache<Fqn, Boolean> myConstantFqns = Caffeine.newBuilder()
      .maximumSize(1000)
      .build();
    /**
     * Keyed by raw global variable name rather than by Fqn.
     */
    private final Cache<String, Boolean> myGlobalVariableNames = Caffeine.newBuilder()
      .maximumSize(1000)
      .build();
    private final Cache<Fqn, Boolean> myInterfaceFqns = Caffeine.newBuilder()
      .maximumSize(1000)
      .build();
    private final Cache<Fqn, Boolean> myModuleFqns = Caffeine.newBuilder()
      .maximumSize(1000)
      .build();
    private final Cache<Fqn, Boolean> myTypeAliasFqns = Caffeine.newBuilder()
      .maximumSize(1000)
      .build();
  }
}
