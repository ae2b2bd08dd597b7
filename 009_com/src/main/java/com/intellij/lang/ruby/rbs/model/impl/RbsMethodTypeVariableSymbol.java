/*
 * Represents one type variable of one overload of an RBS method declaration as a symbol addressed
 * by the declaring element plus two indexes, so its name is read from the element on each call
 * rather than stored. Equality and hashing use exactly those three parts, and the declaration
 * searcher relies on that equality when it matches each found declaration against the searched
 * symbol. Pointers rebuild the symbol from a smart pointer to the element with the same indexes,
 * and navigation goes through the declaration searcher over the whole project scope with
 * libraries. Variance, upper bound and the unchecked flag are fixed constants.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.RbsTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.navigation.RbsPsiSymbolDeclarationNavigationTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.psi.RbsVariance;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsMethodDeclarationMixin;
import com.intellij.model.Pointer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.navigation.NavigatableSymbol;
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;

/**
 * Type variable of one method type (overload) of a method declaration, identified by the element,
 * the method type index and the type variable index. Method type variables have no variance and no
 * upper bound.
 */
public final class RbsMethodTypeVariableSymbol implements RbsTypeVariableSymbol, NavigatableSymbol {
  /**
   * Declaring element; its method type signatures are the list that the two indexes below address.
   */
  private final @NotNull RbsMethodDeclarationMixin myElement;
  /**
   * Position of the overload in the element's getMethodTypeSignatures() list.
   */
  private final int myMethodTypeIndex;
  /**
   * Position of this variable in that overload's getTypeVariableNames() list.
   */
  private final int myTypeVariableIndex;
  /**
   * Pointer this instance was restored through, or null for a symbol created directly;
   * createPointer hands it back instead of building a second smart pointer.
   */
  private final @Nullable Pointer<RbsMethodTypeVariableSymbol> myPointer;

  /**
   * Indexes are not checked here; an index outside either list only surfaces later, when getName
   * calls List.get with it.
   */
  public RbsMethodTypeVariableSymbol(@NotNull RbsMethodDeclarationMixin element, int methodTypeIndex, int typeVariableIndex) {
    this(element, methodTypeIndex, typeVariableIndex, null);
  }

  /**
   * Used by the pointer's restore function so the restored symbol remembers the pointer it came
   * from.
   */
  private RbsMethodTypeVariableSymbol(@NotNull RbsMethodDeclarationMixin element,
                                      int methodTypeIndex,
                                      int typeVariableIndex,
                                      @Nullable Pointer<RbsMethodTypeVariableSymbol> pointer) {
    myElement = element;
    myMethodTypeIndex = methodTypeIndex;
    myTypeVariableIndex = typeVariableIndex;
    myPointer = pointer;
  }

  @Override
  public void accept(@NotNull RbsSymbolVisitor visitor) {
    visitor.visitMethodTypeVariableSymbol(this);
  }

  @Override
  public @NotNull Pointer<RbsMethodTypeVariableSymbol> createPointer() {
    // A restored symbol reuses its pointer, so repeated calls on it share one smart pointer.
    if (myPointer != null) return myPointer;
    // uroborosPointer passes the restored element and the pointer itself to the factory; the two
    // indexes are captured from this instance and are not recomputed on restore.
    return Pointer.uroborosPointer(SmartPointerManager.createPointer(myElement),
                                   (element, pointer) -> new RbsMethodTypeVariableSymbol(element, myMethodTypeIndex, myTypeVariableIndex, pointer));
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    RbsMethodTypeVariableSymbol that = (RbsMethodTypeVariableSymbol)obj;
    // myPointer is left out, so a restored symbol equals the one it was created from.
    return myElement.equals(that.myElement) &&
           myMethodTypeIndex == that.myMethodTypeIndex &&
           myTypeVariableIndex == that.myTypeVariableIndex;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myElement, myMethodTypeIndex, myTypeVariableIndex);
  }

  public @NotNull RbsMethodDeclarationMixin getElement() {
    return myElement;
  }

  /**
   * The symbol of the method whose type declares this variable, null while the method has none.
   */
  public @Nullable RbsSymbol getMethodSymbol() {
    return myElement.getSymbol();
  }

  @Override
  public @NlsSafe @NotNull String getName() {
    // Looks the name up on every call: with indexes 1 and 0 it returns the first type variable
    // name of the second overload.
    return myElement.getMethodTypeSignatures().get(myMethodTypeIndex).getTypeVariableNames().get(myTypeVariableIndex);
  }

  @Override
  public @NotNull Collection<? extends NavigationTarget> getNavigationTargets(@NotNull Project project) {
    // Declarations are searched over allScope, so library files count; each becomes a navigation
    // target and the list is sorted in the targets' natural order.
    return RbsPsiSymbolDeclarationSearcher.getDeclarations(project, GlobalSearchScope.allScope(project), this).stream()
      .map(RbsPsiSymbolDeclarationNavigationTarget::new)
      .sorted()
      .toList();
  }

  @Override
  public @NotNull SymbolPresentation getPresentation() {
    // Computed once and used for both the label and the short description.
    String name = getName();
    return new SymbolPresentation(RbsIcons.RBS_TYPE_VARIABLE_ICON, name,
                                  RbsBundle.message("rbs.model.type.variable.shortDescription", name));
  }

  /**
   * Upper bound, variance and the unchecked flag are constants here, whatever the declaration text
   * contains.
   */
  @Override
  public @Nullable RbsTypeSignature getUpperBound() {
    return null;
  }

  @Override
  public @NotNull RbsVariance getVariance() {
    return RbsVariance.INVARIANT;
  }

  @Override
  public boolean isUnchecked() {
    return false;
  }

  @Override
  public @NotNull String toString() {
    return "RbsMethodTypeVariableSymbol{myElement=" + myElement + ", myMethodTypeIndex=" + myMethodTypeIndex +
           ", myTypeVariableIndex=" + myTypeVariableIndex + '}';
  }
}
