/*
 * Models a method as an immutable value and computes what callers need from it. Its presentation
 * takes an icon chosen by visibility and wording chosen by declaration type, and navigation leads
 * to its declarations. Overload signatures go through the per-project symbols cache for each
 * scope. On a miss, getMethodTypeSignaturesImpl picks a source by the recorded origin: the aliased
 * method's signatures, a reader or writer signature built from an attribute's type, or the method
 * members found in the declaration name index.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.cache.RbsSymbolsCache;
import com.intellij.lang.ruby.rbs.model.navigation.RbsPsiSymbolDeclarationNavigationTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.model.psi.RbsResolveUtil;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsMethodMember;
import com.intellij.lang.ruby.rbs.psi.RbsVisibility;
import com.intellij.lang.ruby.rbs.psi.data.RbsMethodTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsProcTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.index.RbsMethodDeclarationNameIndex;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.navigation.NavigatableSymbol;
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget;
import org.jetbrains.plugins.ruby.model.presentation.PresentableSymbol;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;
import org.jetbrains.plugins.ruby.ruby.lang.TextUtil;
import org.jetbrains.plugins.ruby.util.StreamUtil;

/**
 * A method of a container. Identity is the declaration type, the container and the name; the
 * visibility and the symbol it was generated from (an attribute, an alias or a module method) take
 * no part in equals or hashCode.
 */
public final class RbsMethodSymbol implements RbsSymbol, NavigatableSymbol, PresentableSymbol {
  /**
   * Affects only the icon choice and getVisibility.
   */
  private final @NotNull RbsVisibility myVisibility;
  private final @NotNull RbsDeclarationType myDeclarationType;
  private final @NotNull RbsContainerSymbol myContainer;
  private final @NlsSafe @NotNull String myName;
  /**
   * Decides which branch of getMethodTypeSignaturesImpl runs; when it is null, signatures come
   * from the index.
   */
  private final @Nullable RbsSymbol myOriginalDeclaration;

  public RbsMethodSymbol(@NotNull RbsVisibility visibility,
                         @NotNull RbsDeclarationType declarationType,
                         @NotNull RbsContainerSymbol container,
                         @NlsSafe @NotNull String name) {
    // For methods written out as members, which have no origin to record.
    this(visibility, declarationType, container, name, null);
  }

  public RbsMethodSymbol(@NotNull RbsVisibility visibility,
                         @NotNull RbsDeclarationType declarationType,
                         @NotNull RbsContainerSymbol container,
                         @NlsSafe @NotNull String name,
                         @Nullable RbsSymbol originalDeclaration) {
    myVisibility = visibility;
    myDeclarationType = declarationType;
    myContainer = container;
    myName = name;
    myOriginalDeclaration = originalDeclaration;
  }

  @Override
  public void accept(@NotNull RbsSymbolVisitor visitor) {
    visitor.visitMethodSymbol(this);
  }

  @Override
  public @NotNull Pointer<RbsMethodSymbol> createPointer() {
    // Only values are held, no PSI, so the pointer can keep the object itself.
    return Pointer.hardPointer(this);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    RbsMethodSymbol that = (RbsMethodSymbol)obj;
    // Because origin and visibility are ignored, a method made by an alias foo and a member
    // declared as foo, with the same container and declaration type, compare equal. The self-alias
    // check in getMethodTypeSignaturesImpl relies on this.
    return myDeclarationType == that.myDeclarationType &&
           myContainer.equals(that.myContainer) &&
           myName.equals(that.myName);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares.
    return Objects.hash(myDeclarationType, myContainer, myName);
  }

  public @NotNull Fqn getContainerFqn() {
    return myContainer.getFqn();
  }

  public @NotNull RbsContainerSymbol getContainerSymbol() {
    return myContainer;
  }

  public @NotNull RbsDeclarationType getDeclarationType() {
    return myDeclarationType;
  }

  public @NlsSafe @NotNull String getName() {
    return myName;
  }

  /**
   * @return the attribute, alias or module method this method was generated from; null for a
   *         method declared as such
   */
  public @Nullable RbsSymbol getOriginalDeclaration() {
    return myOriginalDeclaration;
  }

  public @NotNull RbsVisibility getVisibility() {
    return myVisibility;
  }

  @Override
  public @NotNull Collection<? extends NavigationTarget> getNavigationTargets(@NotNull Project project) {
    // Declarations are searched in the whole project and its libraries, regardless of the scope
    // the symbol came from, and the targets are sorted.
    return RbsPsiSymbolDeclarationSearcher.getDeclarations(project, GlobalSearchScope.allScope(project), this).stream()
      .map(RbsPsiSymbolDeclarationNavigationTarget::new)
      .sorted()
      .toList();
  }

  @Override
  public @NotNull SymbolPresentation getPresentation() {
    // Singleton methods get their own wording; every other declaration type uses the plain method
    // text.
    String shortDescription = RbsBundle.message(myDeclarationType == RbsDeclarationType.SINGLETON_DECLARATION
                                                ? "rbs.model.singleton.method.shortDescription"
                                                : "rbs.model.method.shortDescription", myName);
    String containerDescription = TextUtil.decapitalize(myContainer.getPresentation().longDescription());
    String longDescription = RbsBundle.message("rbs.model.method.longDescription", shortDescription, containerDescription);
    // Only public visibility gets the public icon; any other value shows the private one.
    return new SymbolPresentation(myVisibility == RbsVisibility.PUBLIC_VISIBILITY
                                  ? RbsIcons.RBS_PUBLIC_METHOD_ICON
                                  : RbsIcons.RBS_PRIVATE_METHOD_ICON,
                                  myName, shortDescription, longDescription);
  }

  /**
   * The overloads of this method: those of its declarations in the scope; for a method made by an
   * alias, those of the aliased method; for a method made by an attribute, its reader or writer type.
   * Cached per scope.
   */
  @RequiresBackgroundThread(generateAssertion = false)
  public @NotNull List<RbsMethodTypeSignature> getMethodTypeSignatures(@NotNull Project project, @NotNull SearchScope searchScope) {
    RbsSymbolsCache cache = RbsSymbolsCache.getInstance(project);
    // Null means nothing is registered for this scope and symbol. An empty list is a cached answer
    // and is returned as it is.
    List<RbsMethodTypeSignature> cached = cache.getMethodTypeSignatures(searchScope, this);
    if (cached != null) {
      return cached;
    }
    // On a miss the list is computed first and registered afterwards, so a nested call for an
    // alias target fills the cache for the target before this entry.
    List<RbsMethodTypeSignature> signatures = getMethodTypeSignaturesImpl(project, searchScope);
    cache.registerMethodTypeSignatures(searchScope, this, signatures);
    return signatures;
  }

  @Override
  public @NotNull String toString() {
    return "RbsMethodSymbol{" +
           "myVisibility=" + myVisibility +
           ", myDeclarationType=" + myDeclarationType +
           ", myContainer=" + myContainer +
           ", myName='" + myName + '\'' +
           ", myOriginalDeclaration=" + myOriginalDeclaration +
           '}';
  }

  private @NotNull List<RbsMethodTypeSignature> getMethodTypeSignaturesImpl(@NotNull Project project, @NotNull SearchScope searchScope) {
    // For an alias, the target is resolved by name in the container, wrapped as a singleton for
    // singleton methods. Its signatures are taken through the cached public method, so a chain of
    // aliases is followed one step at a time.
    if (myOriginalDeclaration instanceof RbsMethodAliasSymbol alias) {
      String targetName = alias.getTargetName();
      RbsContainerSymbol container = myDeclarationType == RbsDeclarationType.SINGLETON_DECLARATION
                                     ? new RbsSingletonSymbol(myContainer)
                                     : myContainer;
      // When resolution lands on a symbol equal to this one, as with alias foo foo, asking it for
      // signatures could lead straight back here.
      RbsMethodSymbol target = RbsResolveUtil.resolveMethodName(project, searchScope, container, targetName);
      // An alias that resolves to itself has no signature of its own.
      return target == null || target.equals(this)
             ? Collections.emptyList()
             : target.getMethodTypeSignatures(project, searchScope);
    }
    // A writer is recognized only by a trailing "=": the name x= gets one required positional
    // parameter and x gets none, and both return the attribute's type.
    if (myOriginalDeclaration instanceof RbsAttributeSymbol attribute) {
      // A reader is () -> T, a writer is (T) -> T, where T is the attribute's type.
      RbsTypeSignature type = attribute.getTypeSignature(project, searchScope);
      List<RbsProcTypeSignature.Parameter> parameters = myName.endsWith("=")
                                                        ? List.of(new RbsProcTypeSignature.Parameter(RbsProcTypeSignature.ParameterType.POSITIONAL_REQUIRED, type))
                                                        : List.of();
      // Each attribute-made method gets exactly one signature.
      return List.of(new RbsMethodTypeSignature(List.of(), parameters, null, false, type));
    }
    // Otherwise, method members are read from the name index, filtered by this declaration type,
    // the container's name and the method name. Non-member elements are dropped, and each member's
    // overloads, possibly several, are flattened into one list.
    return RbsMethodDeclarationNameIndex.getInstance()
      .getElements(project, searchScope, Set.of(myDeclarationType), getContainerFqn(), myName).stream()
      .mapMulti(StreamUtil.select(RbsMethodMember.class))
      .flatMap(method -> method.getMethodTypeSignatures().stream())
      .toList();
  }
}
