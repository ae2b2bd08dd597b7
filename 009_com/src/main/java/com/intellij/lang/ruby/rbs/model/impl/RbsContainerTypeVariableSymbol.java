/*
 * Represents a type parameter of an RBS container declaration, identified by the container element
 * together with the parameter's position in its type parameter list. Name, upper bound, variance
 * and the unchecked flag are not stored; each accessor reads them from the element's type
 * parameter at that index. createPointer builds an uroboros pointer on a smart pointer to the
 * element, so a symbol restored after PSI changes carries the pointer that restored it. The
 * presentation embeds the container symbol's long description when the element has one.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.RbsTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.navigation.RbsPsiSymbolDeclarationNavigationTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsVariance;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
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
import org.jetbrains.plugins.ruby.model.presentation.PresentableSymbol;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;
import org.jetbrains.plugins.ruby.ruby.lang.TextUtil;

/**
 * {@code RbsTypeVariableSymbol} for "regular" types (interfaces, classes, extensions).
 * These type variables are safe to resolve on a level of {@code RbsContainerDeclarationElement}.
 */
public final class RbsContainerTypeVariableSymbol
        implements RbsTypeVariableSymbol, NavigatableSymbol, PresentableSymbol {
    private final @NotNull RbsContainerDeclarationElement myElement;
    /**
     * Position in myElement.getTypeParameters(); every accessor assumes it points at an existing,
     * non-null entry.
     */
    private final int myTypeVariableIndex;
    /**
     * Null for symbols built by the public constructor; set only on symbols that a pointer
     * restored.
     */
    private final @Nullable Pointer<RbsContainerTypeVariableSymbol> myPointer;

    public RbsContainerTypeVariableSymbol(@NotNull RbsContainerDeclarationElement element, int typeVariableIndex) {
        this(element, typeVariableIndex, null);
    }

    private RbsContainerTypeVariableSymbol(@NotNull RbsContainerDeclarationElement element,
                                           int typeVariableIndex,
                                           @Nullable Pointer<RbsContainerTypeVariableSymbol> pointer) {
        myElement = element;
        myTypeVariableIndex = typeVariableIndex;
        myPointer = pointer;
    }

    @Override
    public void accept(@NotNull RbsSymbolVisitor visitor) {
        visitor.visitContainerTypeVariableSymbol(this);
    }

    @Override
    public @NotNull Pointer<RbsContainerTypeVariableSymbol> createPointer() {
        // A restored symbol hands back the pointer it came from rather than wrapping its element
        // in a new one.
        if (myPointer != null) return myPointer;
        // On restore, the function receives the recovered element and the pointer itself and
        // builds a symbol with the same index that keeps that pointer.
        return Pointer.uroborosPointer(SmartPointerManager.createPointer(myElement),
                                       (e, p) -> new RbsContainerTypeVariableSymbol(e, myTypeVariableIndex, p));
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        RbsContainerTypeVariableSymbol that = (RbsContainerTypeVariableSymbol)obj;
        // The pointer is left out, so a restored symbol equals a freshly built one for the same
        // element and index.
        return myElement.equals(that.myElement) &&
               myTypeVariableIndex == that.myTypeVariableIndex;
    }

    public @NotNull RbsContainerDeclarationElement getElement() {
        return myElement;
    }

    @Override
    public @NotNull @NlsSafe String getName() {
        // requireNonNull fails with a NullPointerException when the list entry at this index is
        // null.
        return Objects.requireNonNull(myElement.getTypeParameters().get(myTypeVariableIndex)).getName();
    }

    @Override
    public @NotNull Collection<? extends NavigationTarget> getNavigationTargets(@NotNull Project project) {
        GlobalSearchScope searchScope = GlobalSearchScope.allScope(project);
        return RbsPsiSymbolDeclarationSearcher.getDeclarations(project, searchScope, this)
                .stream().map(RbsPsiSymbolDeclarationNavigationTarget::new)
                .sorted()
                .toList();
    }

    @Override
    public @NotNull SymbolPresentation getPresentation() {
        String name = this.getName();
        String shortDescription = RbsBundle.message("rbs.model.type.variable.shortDescription", name);
        RbsContainerSymbol containerSymbol = myElement.getSymbol();
        // Elements without a container symbol give a presentation with only the short description.
        if (containerSymbol == null) {
            return new SymbolPresentation(RbsIcons.RBS_TYPE_VARIABLE_ICON, name, shortDescription);
        }
        else {
            // The container's long description is decapitalized so it reads correctly in the
            // middle of the type variable's sentence.
            String containerDescription = TextUtil.decapitalize(containerSymbol.getPresentation().longDescription());
            String longDescription = RbsBundle.message("rbs.model.type.variable.longDescription", name, containerDescription);
            return new SymbolPresentation(RbsIcons.RBS_TYPE_VARIABLE_ICON, name, shortDescription, longDescription);
        }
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
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Objects.hash(myElement, myTypeVariableIndex);
    }

    @Override
    public boolean isUnchecked() {
        // Like the other accessors, this reads the flag from the live type parameter, so it
        // reflects the element's current state.
        return Objects.requireNonNull(myElement.getTypeParameters().get(myTypeVariableIndex)).isUnchecked();
    }
}
