/*
 * Defines the shared behavior of classes, modules and interfaces in the RBS symbol model:
 * hierarchy walks, child lookups and type-variable data, with direct ancestors, children and
 * type-variable results memoized per search scope in the project's RbsSymbolsCache. Those lookups
 * follow one pattern: read the cache, and on a miss compute through RbsContainerHierarchyUtil and
 * register the result. allAncestors builds the full lookup order lazily from the direct ancestors,
 * and the children and super variants are flat-mapped over it. The static find resolves an FQN to
 * interface symbols, or to class and module symbols, under a read lock.
 */
package com.intellij.lang.ruby.rbs.model;

import com.intellij.lang.ruby.rbs.model.cache.RbsSymbolsCache;
import com.intellij.lang.ruby.rbs.model.hierarchy.RbsContainerHierarchyUtil;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsContainerTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInterfaceSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.lang.ruby.rbs.util.RbsNamingConventionUtils;
import com.intellij.model.Pointer;
import com.intellij.model.Symbol;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;

/**
 * RBS symbol representing a container: a class, a module or an interface.
 */
public interface RbsContainerSymbol extends RbsQualifiedNameSymbol {
    @Override
    default void accept(@NotNull RbsSymbolVisitor visitor) {
        visitor.visitContainerSymbol(this);
    }

    /**
     * @return All ancestors in lookup order, computed lazily and cached once fully traversed.
     */
    @RequiresBackgroundThread(generateAssertion = false)
    default @NotNull Stream<? extends RbsContainerSymbol> allAncestors(@NotNull Project project,
                                                                       @NotNull SearchScope searchScope) {
        // A cached list exists only after an earlier traversal ran to its end; the peek keeps a
        // cancellation check per element, as the lazy path does.
        RbsSymbolsCache cache = RbsSymbolsCache.getInstance(project);
        List<? extends RbsContainerSymbol> cachedAncestors = cache.getAllAncestors(searchScope, this);
        if (cachedAncestors != null) {
            return cachedAncestors.stream().peek(ignored -> ProgressManager.checkCanceled());
        }
        // The size is unknown, hence Long.MAX_VALUE; DISTINCT holds because every emission is
        // gated by myAllAncestors.
        Spliterator<RbsContainerSymbol> spliterator = new Spliterators.AbstractSpliterator<>(Long.MAX_VALUE,
                Spliterator.DISTINCT | Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.IMMUTABLE) {
            // myQueue is a depth-first work list seeded with this symbol; myProcessed marks
            // symbols whose direct ancestors were already spliced in; myAllAncestors records
            // emitted symbols in order and becomes the cached result.
            final LinkedList<RbsContainerSymbol> myQueue = new LinkedList<>(List.of(RbsContainerSymbol.this));
            final Set<RbsContainerSymbol> myProcessed = new HashSet<>();
            final Set<RbsContainerSymbol> myAllAncestors = new LinkedHashSet<>();

            @Override
            public boolean tryAdvance(@NotNull Consumer<? super RbsContainerSymbol> action) {
                ProgressManager.checkCanceled();

                // Reached only when the traversal is exhausted, so a stream abandoned early, for
                // example by findFirst, caches nothing and the next call walks the hierarchy
                // again.
                if (myQueue.isEmpty()) {
                    cache.registerAllAncestors(searchScope, RbsContainerSymbol.this, List.copyOf(myAllAncestors));
                    return false;
                }

                // A symbol is expanded on its first poll and emitted on a later poll, so it is
                // output only if some expanded symbol lists it among its direct ancestors.
                // Example: if ancestors(A) is [M, A, B] and ancestors(M) is [M], polls go A
                // (expand), M (expand), M (emit), A (emit), then B.
                RbsContainerSymbol ancestor = myQueue.poll();
                if (myProcessed.add(ancestor)) {
                    // myProcessed.size() is 1 only for the starting symbol, which is always
                    // processed first, so the self-type filter applies to modules reached as
                    // ancestors but not to the module whose ancestors are being listed.
                    if (ancestor instanceof RbsModuleSymbol module && myProcessed.size() != 1) {
                        // Skip ancestors of a nested module that are its self types
                        List<? extends RbsContainerSymbol> selfTypes = new ArrayList<>(module.getSelfTypeSymbols(project, searchScope));
                        // remove drops one matching self type per hit, so each self type filters
                        // out only its first occurrence; the survivors go to the queue front, in
                        // order, to keep depth-first lookup order.
                        myQueue.addAll(
                                0, ancestor.ancestors(project, searchScope)
                                               .filter(it -> !selfTypes.remove(it))
                                               .toList()
                        );
                    }
                    else {
                        myQueue.addAll(0, ancestor.ancestors(project, searchScope).toList());
                    }
                    // Expansion emits nothing, so it recurses to reach the next symbol to hand
                    // out.
                    return tryAdvance(action);
                }
                else {
                    boolean notPresent = myAllAncestors.add(ancestor);
                    if (notPresent) {
                        action.accept(ancestor);
                        return true;
                    }
                    else {
                        // Already emitted through another path; skipped so each symbol appears
                        // once, at its first position.
                        return tryAdvance(action);
                    }
                }
            }
        };

        return StreamSupport.stream(spliterator, false);
    }

    @RequiresBackgroundThread(generateAssertion = false)
    default @NotNull Stream<? extends Symbol> allChildren(@NotNull Project project, @NotNull SearchScope searchScope) {
        // Children are taken ancestor by ancestor in lookup order, so members of nearer ancestors
        // come first and equal symbols from different ancestors are not merged.
        return allAncestors(project, searchScope).flatMap(it -> it.children(project, searchScope));
    }

    @RequiresBackgroundThread(generateAssertion = false)
    default @NotNull Stream<? extends RbsContainerSymbol> ancestors(@NotNull Project project, @NotNull SearchScope searchScope) {
        // Unlike allAncestors, the direct ancestors are computed eagerly and cached per scope on
        // the first call.
        RbsSymbolsCache cache = RbsSymbolsCache.getInstance(project);
        List<? extends RbsContainerSymbol> cachedAncestors = cache.getAncestors(searchScope, this);
        if (cachedAncestors != null) {
            return cachedAncestors.stream();
        }
        List<? extends RbsContainerSymbol> ancestors = RbsContainerHierarchyUtil.getAncestors(project, searchScope, this);
        cache.registerAncestors(searchScope, this, ancestors);
        return ancestors.stream();
    }

    @RequiresBackgroundThread(generateAssertion = false)
    default @NotNull Stream<? extends Symbol> children(@NotNull Project project, @NotNull SearchScope searchScope) {
        RbsSymbolsCache cache = RbsSymbolsCache.getInstance(project);
        List<? extends Symbol> cachedChildren = cache.getChildren(searchScope, this);
        if (cachedChildren != null) {
            return cachedChildren.stream();
        }
        List<? extends Symbol> children = RbsContainerHierarchyUtil.getChildren(project, searchScope, this);
        cache.registerChildren(searchScope, this, children);
        return children.stream();
    }

    @Override
    @NotNull Pointer<? extends RbsContainerSymbol> createPointer();

    @RequiresBackgroundThread(generateAssertion = false)
    default @NotNull Map<RbsContainerSymbol, Function<RbsTypeSignature, RbsTypeSignature>> getTypeVariableBinding(@NotNull Project project,
                                                                                                                  @NotNull SearchScope searchScope) {
        // Keys are containers and values are functions over type signatures; the map is computed
        // once per scope and then served from the cache.
        RbsSymbolsCache cache = RbsSymbolsCache.getInstance(project);
        Map<RbsContainerSymbol, Function<RbsTypeSignature, RbsTypeSignature>> cachedBinding =
                cache.getTypeVariableBinding(searchScope, this);
        if (cachedBinding != null) {
            return cachedBinding;
        }

        Map<RbsContainerSymbol, Function<RbsTypeSignature, RbsTypeSignature>> binding =
                RbsContainerHierarchyUtil.getTypeVariableBinding(project, searchScope, this);
        cache.registerTypeVariableBinding(searchScope, this, binding);
        return binding;
    }

    @RequiresBackgroundThread(generateAssertion = false)
    default @NotNull MultiMap<Integer, RbsContainerTypeVariableSymbol> getTypeVariableSymbols(@NotNull Project project,
                                                                                              @NotNull SearchScope searchScope) {
        // Integer keys may each hold several type variable symbols, as a MultiMap allows; same
        // cache-or-compute pattern as above.
        RbsSymbolsCache cache = RbsSymbolsCache.getInstance(project);
        MultiMap<Integer, RbsContainerTypeVariableSymbol> cachedTypeVariableSymbols =
                cache.getTypeVariables(searchScope, this);
        if (cachedTypeVariableSymbols != null) {
            return cachedTypeVariableSymbols;
        }

        MultiMap<Integer, RbsContainerTypeVariableSymbol> typeVariableSymbols =
                RbsContainerHierarchyUtil.getTypeVariableSymbols(project, searchScope, this);
        cache.registerTypeVariables(searchScope, this, typeVariableSymbols);
        return typeVariableSymbols;
    }

    default @NlsSafe @NotNull String getFullName() {
        return getFqn().split().getName();
    }

    @RequiresBackgroundThread(generateAssertion = false)
    default @NotNull Stream<? extends RbsContainerSymbol> superAncestors(@NotNull Project project,
                                                                         @NotNull SearchScope searchScope) {
        // Drops every element up to and including the first one equal to this symbol; if it never
        // appears in the lookup order, the result is empty. Example: order [M, A, B] for A yields
        // [B].
        return allAncestors(project, searchScope)
                .dropWhile(it -> !it.equals(this))
                .skip(1);
    }

    @RequiresBackgroundThread(generateAssertion = false)
    default @NotNull Stream<? extends Symbol> superChildren(@NotNull Project project, @NotNull SearchScope searchScope) {
        // Only members of ancestors after this symbol in lookup order, so its own members are
        // excluded.
        return superAncestors(project, searchScope).flatMap(it -> it.children(project, searchScope));
    }

    /**
     * @return Stream of {@link RbsClassSymbol RbsClassSymbols}, {@link RbsModuleSymbol RbsModuleSymbols}
     *         or {@link RbsInterfaceSymbol RbsInterfaceSymbols} with the specified FQN searching in the specified scope.
     */
    @RequiresReadLock
    @RequiresBackgroundThread(generateAssertion = false)
    public static @NotNull Stream<? extends RbsContainerSymbol> find(@NotNull Project project,
                                                                     @NotNull SearchScope searchScope,
                                                                     @NotNull Fqn fqn) {
        // Fails fast when called without read access, matching the RequiresReadLock contract.
        ApplicationManager.getApplication().assertReadAccessAllowed();

        // Identity check against the INVALID sentinel; such an FQN matches nothing.
        if (fqn == Fqn.INVALID) {
            return Stream.empty();
        }
        // Interface names are told apart by naming convention alone, so only interfaces are
        // searched for them; other names may match both a class and a module, and class results
        // come first.
        if (RbsNamingConventionUtils.isValidInterfaceName(fqn.join())) {
            return RbsInterfaceSymbol.find(project, searchScope, fqn).stream();
        }
        return Stream.concat(
                RbsClassSymbol.find(project, searchScope, fqn).stream(),
                RbsModuleSymbol.find(project, searchScope, fqn).stream()
        );
    }
}
