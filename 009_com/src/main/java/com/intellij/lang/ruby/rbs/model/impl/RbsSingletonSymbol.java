/*
 * Represents the singleton class of an RBS class or module by wrapping that class or module's
 * symbol. Its FQN, hash code and pointer all come from the wrapped symbol, and only its runtime
 * class tells it apart from the original. The superclass is looked up first in the project's
 * RbsSymbolsCache, keyed by search scope and this symbol. On a miss it is computed by three rules:
 * BasicObject maps to Class, a class maps to the singleton of its superclass, and a module maps to
 * Module. The result is then stored in the cache. find wraps each class and each module found for
 * an FQN.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.cache.RbsSymbolsCache;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.lang.ruby.rbs.util.RbsFqns;
import com.intellij.model.Pointer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.concurrency.annotations.RequiresReadLock;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;

public final class RbsSingletonSymbol implements RbsContainerSymbol {
  /**
   * The wrapped class or module symbol, which supplies this symbol's FQN, hash code and pointer.
   */
  private final @NotNull RbsContainerSymbol myOriginalSymbol;

  public RbsSingletonSymbol(final @NotNull RbsContainerSymbol originalSymbol) {
    myOriginalSymbol = originalSymbol;
  }

  @Override
  public void accept(final @NotNull RbsSymbolVisitor visitor) {
    visitor.visitSingletonSymbol(this);
  }

  @Override
  public @NotNull Pointer<RbsSingletonSymbol> createPointer() {
    // Restores the original symbol through its own pointer and then wraps it again, so no state of
    // its own is kept in the pointer.
    return Pointer.delegatingPointer(myOriginalSymbol.createPointer(), RbsSingletonSymbol::new);
  }

  @Override
  public boolean equals(final @Nullable Object obj) {
    if (this == obj) return true;
    // The class check means a singleton never equals its original symbol, even though both have
    // the same FQN and hash code.
    if (obj == null || getClass() != obj.getClass()) return false;
    return myOriginalSymbol.equals(((RbsSingletonSymbol)obj).myOriginalSymbol);
  }

  @Override
  public @NotNull Fqn getFqn() {
    return myOriginalSymbol.getFqn();
  }

  public @NotNull RbsContainerSymbol getOriginalSymbol() {
    return myOriginalSymbol;
  }

  @Override
  public @NotNull SymbolPresentation getPresentation() {
    final var name = getName();
    final var shortDescription = RbsBundle.message("rbs.model.singleton.shortDescription", name);

    final var containingFqn = getFqn().split();

    // A top-level name such as Foo has no parent and gets only a short description; for A::B the
    // long description also names A.
    if (containingFqn.getParent() == Fqn.INVALID) {
      return new SymbolPresentation(RbsIcons.RBS_CLASS_ICON, name, shortDescription);
    }

    final var containingFqnJoined = containingFqn.getParent().join();
    final var longDescription = RbsBundle.message("rbs.model.singleton.longDescription", name, containingFqnJoined);

    return new SymbolPresentation(RbsIcons.RBS_CLASS_ICON, name, shortDescription, longDescription);
  }

  @RequiresBackgroundThread(generateAssertion = false)
  public @Nullable RbsContainerSymbol getSuperclassSymbol(final @NotNull Project project, final @NotNull SearchScope searchScope) {
    final var symbolsCache = RbsSymbolsCache.getInstance(project);
    // A cached symbol is returned as is; otherwise the value is computed and stored for this
    // scope.
    final var cachedContainerSymbol = symbolsCache.getSuperclass(searchScope, this);

    if (cachedContainerSymbol != null) {
      return cachedContainerSymbol;
    }

    final var superclassSymbol = getSuperclassSymbolImpl(project, searchScope);
    // The computed value is stored even when it is null.
    symbolsCache.registerSuperclass(searchScope, this, superclassSymbol);

    return superclassSymbol;
  }

  @Override
  public int hashCode() {
    return myOriginalSymbol.hashCode();
  }

  @Override
  public @NotNull String toString() {
    return String.format("RbsSingletonSymbol{myOriginalSymbol=%s}", myOriginalSymbol);
  }

  private @Nullable RbsContainerSymbol getSuperclassSymbolImpl(final @NotNull Project project, final @NotNull SearchScope searchScope) {
    // The singleton class of BasicObject inherits from Class
    if (getFqn().isEquivalentTo(RbsFqns.BASIC_OBJECT_FQN)) {
      return new RbsClassSymbol(RbsFqns.CLASS_FQN);
    }

    // For a class Foo whose superclass is Bar, the result is the singleton of Bar; a class with no
    // superclass falls through to null.
    if (myOriginalSymbol instanceof final RbsClassSymbol classSymbol) {
      final var originalSuperclass = classSymbol.getSuperclassSymbol(project, searchScope);

      if (originalSuperclass != null) {
        return new RbsSingletonSymbol(originalSuperclass);
      }
    }
    else if (myOriginalSymbol instanceof RbsModuleSymbol) {
      // The singleton class of any module inherits from Module.
      return new RbsClassSymbol(RbsFqns.MODULE_FQN);
    }

    return null;
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull Stream<RbsSingletonSymbol> find(final @NotNull Project project,
                                                         final @NotNull SearchScope searchScope,
                                                         final @NotNull Fqn fqn) {
    // Checked explicitly, because @RequiresReadLock alone does not enforce the read lock here.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Both lookups run, so a name declared as both a class and a module yields two singleton
    // symbols.
    return Stream.concat(
      RbsClassSymbol.find(project, searchScope, fqn).stream(),
      RbsModuleSymbol.find(project, searchScope, fqn).stream()
    ).map(RbsSingletonSymbol::new);
  }
}
