/*
 * Describes a symbol that belongs to a container symbol and carries a name, a full name and a type
 * signature resolved within a project and search scope. Visitors reach it through
 * visitContainerVariableSymbol, and the container FQN is read from the container symbol rather
 * than stored separately.
 */
package com.intellij.lang.ruby.rbs.model;

import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.presentation.PresentableSymbol;

/**
 * Represents a symbol which has a container symbol.
 */
public interface RbsContainerVariableSymbol extends RbsSymbol, PresentableSymbol {
    @Override
    default void accept(@NotNull RbsSymbolVisitor visitor) {
        visitor.visitContainerVariableSymbol(this);
    }

    @Override
    @NotNull Pointer<? extends RbsContainerVariableSymbol> createPointer();

    default @NotNull Fqn getContainerFqn() {
        return getContainerSymbol().getFqn();
    }

    @NotNull RbsContainerSymbol getContainerSymbol();

    @NlsSafe
    @NotNull String getName();

    @NlsSafe
    @NotNull String getFullName();

    /**
     * Takes the project and scope to resolve against and is annotated for background-thread use,
     * as the container hierarchy methods are.
     */
    @RequiresBackgroundThread(generateAssertion = false)
    @NotNull RbsTypeSignature getTypeSignature(@NotNull Project project, @NotNull SearchScope searchScope);
}
