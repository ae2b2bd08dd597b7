/*
 * Wraps a resolved Ruby class or module symbol as an RBS container symbol, identified by its fully
 * qualified name plus a snapshot of its Ruby ancestor chain. create reads the hierarchy under read
 * access, puts it in parent-to-child order, and records each ancestor's name, symbol type and
 * singleton flag. Later, allAncestors turns those records into RBS class, module or singleton
 * symbols and inserts interfaces from module self types. It caches the resulting list per search
 * scope in RbsSymbolsCache. Equality covers both the name and the ancestor records, so two
 * wrappers with one name but different hierarchies are distinct cache keys.
 */
package com.intellij.lang.ruby.rbs.ruby.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.cache.RbsSymbolsCache;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInterfaceSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsSingletonSymbol;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FactoryMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.Type;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.SymbolUtil;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.util.ResolveAncestor;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.util.SymbolHierarchy;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.v2.SingletonClassSymbol;

public final class RbsRubyContainerSymbol implements RbsContainerSymbol {
  private final Fqn myFqn;
  /**
   * Holds ancestor records in parent-to-child order, with no duplicates, as an immutable list.
   */
  private final List<MyAncestor> myAncestors;

  private RbsRubyContainerSymbol(@NotNull Fqn fqn, @NotNull List<MyAncestor> ancestors) {
    myFqn = fqn;
    // List.copyOf gives an unmodifiable list and throws on null elements.
    myAncestors = List.copyOf(ancestors);
  }

  @Override
  public @NotNull Fqn getFqn() {
    return myFqn;
  }

  @Override
  public @NotNull Stream<? extends RbsContainerSymbol> ancestors(@NotNull Project project, @NotNull SearchScope searchScope) {
    // Direct and transitive ancestors are not distinguished here; both come from the same computed
    // list.
    return allAncestors(project, searchScope);
  }

  @Override
  public @NotNull Stream<? extends RbsContainerSymbol> allAncestors(@NotNull Project project, @NotNull SearchScope searchScope) {
    RbsSymbolsCache rbsSymbolsCache = RbsSymbolsCache.getInstance(project);
    // The cache yields null when nothing is registered for this scope and symbol. The cached path
    // adds a cancellation check per element, while the computing path checks inside
    // calculateAncestors.
    List<? extends RbsContainerSymbol> ancestors = rbsSymbolsCache.getAllAncestors(searchScope, this);
    if (ancestors != null) {
      return ancestors.stream().peek(a -> ProgressManager.checkCanceled());
    }

    ancestors = calculateAncestors(project, searchScope);
    // Registering the result lets later calls with the same scope skip recalculation.
    rbsSymbolsCache.registerAllAncestors(searchScope, this, ancestors);

    return ancestors.stream();
  }

  @Override
  public @NotNull SymbolPresentation getPresentation() {
    String fqn = getName();
    String shortDescription = RbsBundle.message("rbs.ruby.model.container.shortDescription", fqn);

    // If splitting gives no valid parent, only the short description is shown. Otherwise the
    // joined parent name goes into the long description.
    Fqn split = myFqn.split();
    if (split.getParent() == Fqn.INVALID) return new SymbolPresentation(RbsIcons.RBS_RUBY_CONTAINER_ICON, fqn, shortDescription);

    String longDescription = RbsBundle.message("rbs.ruby.model.container.longDescription", fqn, split.getParent().join());
    return new SymbolPresentation(RbsIcons.RBS_RUBY_CONTAINER_ICON, fqn, shortDescription, longDescription);
  }

  @Override
  public @NotNull Map<RbsContainerSymbol, Function<RbsTypeSignature, RbsTypeSignature>> getTypeVariableBinding(
    @NotNull Project project,
    @NotNull SearchScope searchScope) {
    // FactoryMap creates an entry lazily for any key, so a lookup for any container returns the
    // identity function and signatures pass through unchanged.
    return FactoryMap.create(it -> Function.identity());
  }

  @Override
  public @NotNull Pointer<RbsRubyContainerSymbol> createPointer() {
    // The pointer keeps this exact instance rather than re-resolving it later.
    return Pointer.hardPointer(this);
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RbsRubyContainerSymbol that = (RbsRubyContainerSymbol)o;
    // Both fields take part, so the ancestor records, not just the name, decide equality and the
    // hash below.
    return myFqn.equals(that.myFqn) && myAncestors.equals(that.myAncestors);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFqn, myAncestors);
  }

  @Override
  public String toString() {
    // Only the name is printed; the ancestor records are left out.
    return "RbsRubyContainerSymbol{" +
           "myFqn=" + myFqn +
           '}';
  }

  private @NotNull List<? extends RbsContainerSymbol> calculateAncestors(@NotNull Project project, @NotNull SearchScope searchScope) {
    // LinkedHashSet keeps first-seen order and drops repeats. For example, an interface injected
    // by two modules appears once, at the position of its first injection.
    Set<RbsContainerSymbol> ancestors = new LinkedHashSet<>();
    for (var ancestor : myAncestors) {
      ProgressManager.checkCanceled();

      // The entry whose name is equivalent to this symbol's own maps to this wrapper itself.
      // Records whose type is neither class nor module give null and are skipped.
      var parent = ancestor.fqn.isEquivalentTo(myFqn) ? this : ancestor.getContainerSymbol();
      if (parent == null) continue;

      // inject interfaces from self types
      if (parent instanceof RbsModuleSymbol m) {
        // Self-type interfaces are added before the module itself, so they precede it in the
        // ancestor order.
        ancestors.addAll(ContainerUtil.filterIsInstance(m.getSelfTypeSymbols(project, searchScope), RbsInterfaceSymbol.class));
      }

      ancestors.add(parent);
    }

    return List.copyOf(ancestors);
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull RbsRubyContainerSymbol create(@NotNull Symbol symbol, @Nullable PsiElement place) {
    // The read-access check runs at call time as well as being declared by the annotation.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // from parent to child
    List<ResolveAncestor> ancestors = new ArrayList<>(SymbolHierarchy.getAncestorsCaching(symbol, place));
    // The hierarchy is copied into a new ArrayList before reversing, so the list returned by
    // getAncestorsCaching is not modified.
    Collections.reverse(ancestors);

    Set<MyAncestor> newAncestors = new LinkedHashSet<>();
    for (var ancestorSymbol : ContainerUtil.map(
      ancestors,
      ResolveAncestor::getSymbol
    )) {
      var fqn = Fqn.of(ancestorSymbol.getFQNWithNesting());
      // Ancestors whose name cannot form a valid Fqn are dropped. The set also removes records
      // equal in name, type and singleton flag.
      if (fqn != Fqn.INVALID) {
        newAncestors.add(new MyAncestor(fqn, ancestorSymbol.getType(), ancestorSymbol instanceof SingletonClassSymbol));
      }
    }

    return new RbsRubyContainerSymbol(
      Fqn.of(symbol.getFQNWithNesting()),
      List.copyOf(newAncestors)
    );
  }

  /**
   * Record equality over all three fields underpins the container's own equals and hashCode.
   */
  private record MyAncestor(@NotNull Fqn fqn, @NotNull Type type, boolean isSingleton) {
    private @Nullable RbsContainerSymbol getContainerSymbol() {
      RbsContainerSymbol parent;

      // Class types are checked before module types, and a type in neither group gives null.
      if (SymbolUtil.getClassTypes().contains(type)) {
        parent = new RbsClassSymbol(fqn);
      }
      else if (SymbolUtil.getModuleTypes().contains(type)) {
        parent = new RbsModuleSymbol(fqn);
      }
      else {
        return null;
      }

      // The singleton flag wraps the class or module symbol instead of returning it directly.
      return isSingleton ? new RbsSingletonSymbol(parent) : parent;
    }
  }
}
