/*
 * Represents an RBS class variable by the container symbol that owns it and its bare name.
 * Equality combines both, so the same name in two containers gives two different symbols. The type
 * signature is taken from RbsSymbolsCache for the given scope when present. Otherwise it is
 * computed as the union of the types of all declarations with this name in the container, then
 * cached. Navigation searches the whole project, and the long description reuses the container's
 * own description.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsContainerVariableSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.cache.RbsSymbolsCache;
import com.intellij.lang.ruby.rbs.model.navigation.RbsPsiSymbolDeclarationNavigationTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.psi.data.RbsKeywordTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsUnionTypeSignature;
import com.intellij.lang.ruby.rbs.psi.index.RbsClassVariableDeclarationNameIndex;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsVariableDeclarationMixin;
import com.intellij.model.Pointer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.navigation.NavigatableSymbol;
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget;
import org.jetbrains.plugins.ruby.model.presentation.PresentableSymbol;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;
import org.jetbrains.plugins.ruby.ruby.lang.TextUtil;

public final class RbsClassVariableSymbol implements RbsContainerVariableSymbol, NavigatableSymbol, PresentableSymbol {
  private final @NotNull RbsContainerSymbol myContainer;
  private final @NlsSafe @NotNull String myName;

  public RbsClassVariableSymbol(@NotNull RbsContainerSymbol container,
                                @NlsSafe @NotNull String name) {
    myContainer = container;
    myName = name;
  }

  @Override
  public void accept(@NotNull RbsSymbolVisitor visitor) {
    visitor.visitClassVariableSymbol(this);
  }

  @Override
  public @NotNull Pointer<RbsClassVariableSymbol> createPointer() {
    return Pointer.hardPointer(this);
  }

  @Override
  public boolean equals(@Nullable Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    RbsClassVariableSymbol symbol = (RbsClassVariableSymbol)object;
    // Both container and name must match, so @@x in class A differs from @@x in class B.
    return myContainer.equals(symbol.myContainer) &&
           myName.equals(symbol.myName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myContainer, myName);
  }

  @Override
  public @NotNull RbsContainerSymbol getContainerSymbol() {
    return myContainer;
  }

  @Override
  public @NotNull @NlsSafe String getFullName() {
    return "@@" + myName;
  }

  @Override
  public @NotNull @NlsSafe String getName() {
    return myName;
  }

  @Override
  public @NotNull Collection<? extends NavigationTarget> getNavigationTargets(@NotNull Project project) {
    // Always searches the whole project, whatever scope type lookups use.
    SearchScope maximalSearchScope = GlobalSearchScope.allScope(project);

    return RbsPsiSymbolDeclarationSearcher.getDeclarations(project, maximalSearchScope, this).stream()
      .map(RbsPsiSymbolDeclarationNavigationTarget::new)
      .sorted()
      .toList();
  }

  @Override
  public @NotNull SymbolPresentation getPresentation() {
    String shortDescription = RbsBundle.message("rbs.model.class.variable.shortDescription", myName);

    // The container's long description is decapitalized so it can be embedded mid-sentence in this
    // variable's description.
    String containerDescription = TextUtil.decapitalize(myContainer.getPresentation().longDescription());
    String longDescription = RbsBundle.message("rbs.model.class.variable.longDescription", myName, containerDescription);

    return new SymbolPresentation(RbsIcons.RBS_CLASS_VARIABLE_ICON, myName, shortDescription, longDescription);
  }

  @Override
  public @NotNull RbsTypeSignature getTypeSignature(@NotNull Project project,
                                                    @NotNull SearchScope searchScope) {
    RbsSymbolsCache cache = RbsSymbolsCache.getInstance(project);

    // A non-null cached signature is returned at once; null means it has not been computed for
    // this scope yet.
    RbsTypeSignature typeSignature = cache.getTypeSignature(searchScope, this);
    if (typeSignature != null) {
      return typeSignature;
    }

    RbsTypeSignature typeSignatureImpl = getTypeSignatureImpl(project, searchScope);
    // Cached per scope so that later calls skip the index query and the union.
    cache.registerTypeSignature(searchScope, this, typeSignatureImpl);

    return typeSignatureImpl;
  }

  @Override
  public @NotNull String toString() {
    return "RbsClassVariableSymbol{" +
           "myContainer=" + myContainer +
           ", myName='" + myName + '\'' +
           '}';
  }

  private @NotNull RbsTypeSignature getTypeSignatureImpl(@NotNull Project project,
                                                         @NotNull SearchScope searchScope) {
    // The index is keyed by the container's fqn together with the variable name, so only
    // declarations inside this container are found.
    Collection<RbsVariableDeclarationMixin> declarations = RbsClassVariableDeclarationNameIndex.getInstance().getElements(
      project,
      searchScope,
      getContainerFqn(),
      myName
    );

    // Union of all declared types; untyped when no declaration has a type
    return RbsUnionTypeSignature.of(
        ContainerUtil.mapNotNull(declarations, (RbsVariableDeclarationMixin declaration) -> declaration.getTypeSignature())
      )
      .orElse(RbsKeywordTypeSignature.UNTYPED);
  }
}
