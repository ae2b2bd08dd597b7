/*
 * Models one type parameter of an RBS type alias declaration as a symbol, identified by the
 * declaring PSI element plus the parameter's position in that element's type parameter list. Name,
 * upper bound, variance and the unchecked flag are each read fresh from the element's type
 * parameters at that position, so the symbol keeps no copy of them. Navigation searches
 * declarations of this symbol across the whole project and wraps each one as a navigation target.
 * Presentation builds bundle-message descriptions and adds the alias's own long description when
 * the element has a symbol.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.RbsTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.navigation.RbsPsiSymbolDeclarationNavigationTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.psi.RbsTypeDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsVariance;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.model.Pointer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.navigation.NavigatableSymbol;
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget;
import org.jetbrains.plugins.ruby.model.presentation.PresentableSymbol;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;
import org.jetbrains.plugins.ruby.ruby.lang.TextUtil;

public final class RbsTypeAliasTypeVariableSymbol
  implements RbsTypeVariableSymbol, NavigatableSymbol, PresentableSymbol {

  private final @NotNull RbsTypeDeclarationElement myElement;
  /**
   * Zero-based position in myElement.getTypeParameters(). Every accessor indexes with it and wraps
   * the entry in requireNonNull, so a null entry at this position makes them throw.
   */
  private final int myTypeVariableIndex;

  /**
   * Set only on instances rebuilt through the pointer made in createPointer, so a restored symbol
   * hands back the pointer that produced it instead of building another.
   */
  private final @Nullable Pointer<RbsTypeAliasTypeVariableSymbol> myPointer;

  public RbsTypeAliasTypeVariableSymbol(@NotNull RbsTypeDeclarationElement element, int typeVariableIndex) {
    this(element, typeVariableIndex, null);
  }

  private RbsTypeAliasTypeVariableSymbol(@NotNull RbsTypeDeclarationElement aliasElement,
                                         int typeVariableIndex,
                                         @Nullable Pointer<RbsTypeAliasTypeVariableSymbol> pointer) {
    myElement = aliasElement;
    myTypeVariableIndex = typeVariableIndex;
    myPointer = pointer;
  }

  @Override
  public void accept(@NotNull RbsSymbolVisitor visitor) {
    visitor.visitTypeAliasTypeVariableSymbol(this);
  }

  @Override
  public @NotNull Pointer<RbsTypeAliasTypeVariableSymbol> createPointer() {
    // Restored instances reuse the pointer they came from, so repeated calls on them create no new
    // smart pointer.
    if (myPointer != null) return myPointer;

    final var elementPointer = SmartPointerManager.createPointer(myElement);

    // uroborosPointer dereferences the element pointer and passes both the restored element and
    // this same pointer to the factory. The index is captured as a plain int, so a restored symbol
    // points at the same position in the list, not at a parameter with the same name.
    return Pointer.uroborosPointer(
      elementPointer,
      (aliasElement, pointer) ->
        new RbsTypeAliasTypeVariableSymbol(aliasElement, myTypeVariableIndex, pointer)
    );
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RbsTypeAliasTypeVariableSymbol that = (RbsTypeAliasTypeVariableSymbol)o;
    // Identity is element plus index, the same pair hashCode uses; myPointer is ignored so an
    // original and a restored instance compare equal.
    return myElement.equals(that.myElement) && myTypeVariableIndex == that.myTypeVariableIndex;
  }

  public @NotNull RbsTypeDeclarationElement getElement() {
    return myElement;
  }

  @Override
  public @NotNull @NlsSafe String getName() {
    // Reads the name at lookup time, so a renamed parameter shows its new name without rebuilding
    // the symbol.
    return Objects.requireNonNull(myElement.getTypeParameters().get(myTypeVariableIndex)).getName();
  }

  @Override
  public @NotNull Collection<? extends NavigationTarget> getNavigationTargets(@NotNull Project project) {
    SearchScope searchScope = GlobalSearchScope.allScope(project);
    // Declarations are searched in the project's all-scope, wrapped as targets, put in the
    // targets' natural order and collected into an unmodifiable list.
    return RbsPsiSymbolDeclarationSearcher.getDeclarations(project, searchScope, this).stream()
      .map(RbsPsiSymbolDeclarationNavigationTarget::new)
      .sorted()
      .toList();
  }

  @Override
  public @NotNull SymbolPresentation getPresentation() {
    final var typeVariableName = getName();
    final var shortDescription = RbsBundle.message("rbs.model.type.variable.shortDescription", typeVariableName);

    final var aliasSymbol = myElement.getSymbol();
    // With no alias symbol there is nothing to embed, so only the short description is supplied.
    if (aliasSymbol == null) {
      return new SymbolPresentation(RbsIcons.RBS_TYPE_VARIABLE_ICON, typeVariableName, shortDescription);
    }

    // The alias's long description is decapitalized because it is placed mid-sentence inside the
    // type variable's long description message.
    final var aliasLongDescription = TextUtil.decapitalize(aliasSymbol.getPresentation().longDescription());
    final var longDescription =
      RbsBundle.message("rbs.model.type.variable.longDescription", typeVariableName, aliasLongDescription);

    return new SymbolPresentation(RbsIcons.RBS_TYPE_VARIABLE_ICON, typeVariableName, shortDescription, longDescription);
  }

  public int getTypeVariableIndex() {
    return myTypeVariableIndex;
  }

  @Override
  public @Nullable RbsTypeSignature getUpperBound() {
    return Objects.requireNonNull(myElement.getTypeParameters().get(myTypeVariableIndex)).getUpperBound();
  }

  @Override
  public @NotNull RbsVariance getVariance() {
    return Objects.requireNonNull(myElement.getTypeParameters().get(myTypeVariableIndex)).getVariance();
  }

  @Override
  public int hashCode() {
    return Objects.hash(myElement, myTypeVariableIndex);
  }

  @Override
  public boolean isUnchecked() {
    return Objects.requireNonNull(myElement.getTypeParameters().get(myTypeVariableIndex)).isUnchecked();
  }
}
