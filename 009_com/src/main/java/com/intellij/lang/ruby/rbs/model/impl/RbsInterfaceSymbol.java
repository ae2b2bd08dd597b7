/*
 * Represents an RBS interface as a value keyed by its qualified name. Instances come from find,
 * which asks the symbols cache, backed by the declaration FQN index, whether a name denotes an
 * interface in a scope. They also come from stream, which lists every indexed interface name.
 * Navigation searches declarations project-wide, and the presentation mentions the enclosing
 * namespace when there is one.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.cache.RbsSymbolsCache;
import com.intellij.lang.ruby.rbs.model.navigation.RbsPsiSymbolDeclarationNavigationTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.psi.index.RbsDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.concurrency.annotations.RequiresReadLock;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.navigation.NavigatableSymbol;
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;

/**
 * An interface symbol is identified only by its normalized FQN, as class and module symbols are.
 */
public final class RbsInterfaceSymbol implements RbsContainerSymbol, NavigatableSymbol {
  /**
   * Stored normalized, so instances built from different spellings of one name hold the same form
   * for equals and hashCode.
   */
  private final @NotNull Fqn myFqn;

  public RbsInterfaceSymbol(@NotNull Fqn fqn) {
    myFqn = fqn.normalize();
  }

  @Override
  public void accept(@NotNull RbsSymbolVisitor visitor) {
    visitor.visitInterfaceSymbol(this);
  }

  @Override
  public @NotNull Pointer<RbsInterfaceSymbol> createPointer() {
    // The symbol holds only a name, so the pointer can keep the object itself without tracking
    // PSI.
    return Pointer.hardPointer(this);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    // Names are compared by equivalence rather than equals; since the class is final, the getClass
    // check behaves like instanceof.
    return myFqn.isEquivalentTo(((RbsInterfaceSymbol)obj).myFqn);
  }

  @Override
  public @NotNull Fqn getFqn() {
    return myFqn;
  }

  @Override
  public @NotNull Collection<? extends NavigationTarget> getNavigationTargets(@NotNull Project project) {
    // Declarations are always searched in the whole project and its libraries, whatever scope the
    // symbol was found in, and the targets are returned sorted.
    return RbsPsiSymbolDeclarationSearcher.getDeclarations(project, GlobalSearchScope.allScope(project), this).stream()
      .map(RbsPsiSymbolDeclarationNavigationTarget::new)
      .sorted()
      .toList();
  }

  @Override
  public @NotNull SymbolPresentation getPresentation() {
    String name = getName();
    String shortDescription = RbsBundle.message("rbs.model.interface.shortDescription", name);

    // A top-level name such as _Foo has no parent and gets only a short description; A::_Foo also
    // gets a long description that names A.
    Fqn parent = myFqn.split().getParent();
    if (parent == Fqn.INVALID) {
      return new SymbolPresentation(RbsIcons.RBS_INTERFACE_ICON, name, shortDescription);
    }
    String longDescription = RbsBundle.message("rbs.model.interface.longDescription", name, parent.join());
    return new SymbolPresentation(RbsIcons.RBS_INTERFACE_ICON, name, shortDescription, longDescription);
  }

  @Override
  public int hashCode() {
    return myFqn.hashCode();
  }

  @Override
  public @NotNull String toString() {
    return "RbsInterfaceSymbol{myFqn=" + myFqn + '}';
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull Optional<RbsInterfaceSymbol> find(@NotNull Project project,
                                                           @NotNull SearchScope searchScope,
                                                           @NotNull Fqn fqn) {
    // Both the cache lookup and the index query below read indexes, hence the read access check.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // An invalid name is rejected before the cache or the index is touched.
    if (fqn == Fqn.INVALID) return Optional.empty();

    // For a given key, the lambda checks whether the index holds an interface declaration under
    // that key in this scope; the cache decides when to call it.
    boolean isInterface = RbsSymbolsCache.getInstance(project).isInterfaceFqn(
      searchScope,
      fqn,
      key -> RbsDeclarationFqnIndex.containsValue(project, searchScope, RbsDeclarationFqnIndex.Type.INTERFACE, key)
    );
    // The symbol is built from the caller's name, which the constructor normalizes.
    return isInterface ? Optional.of(new RbsInterfaceSymbol(fqn)) : Optional.empty();
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull Stream<RbsInterfaceSymbol> stream(@NotNull Project project, @NotNull SearchScope searchScope) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Yields one symbol for each interface name the index holds for the scope.
    return RbsDeclarationFqnIndex.getAllValues(project, searchScope, RbsDeclarationFqnIndex.Type.INTERFACE).stream()
      .map(RbsInterfaceSymbol::new);
  }
}
