/*
 * Maps a container's raw children to the symbols shown as its members. Attribute declarations are
 * replaced by the symbols they generate. Module methods keep only the generated symbols on the
 * container's side, type variables are dropped, and all other symbols are kept. One visitor
 * collects the result in a set that keeps input order and drops duplicates.
 */
package com.intellij.lang.ruby.rbs.model.hierarchy;

import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.RbsTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsSingletonSymbol;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.model.Symbol;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class RbsDefaultContainerChildMapper implements RbsContainerHierarchyMapper {

  @Override
  public @NotNull Collection<? extends Symbol> mapChildren(@NotNull Project project, @NotNull SearchScope searchScope, @NotNull RbsContainerSymbol container, @NotNull Collection<? extends Symbol> children) {
    MyVisitor visitor = new MyVisitor(project, searchScope, container);

    // RbsSymbol children dispatch through accept to the typed visit methods; anything else goes
    // straight to visitSymbol and is kept.
    children.forEach(it -> {
      if (it instanceof RbsSymbol) {
        ((RbsSymbol)it).accept(visitor);
      }
      else {
        visitor.visitSymbol(it);
      }
    });

    return visitor.mySymbols;
  }

  private static final class MyVisitor implements RbsSymbolVisitor {
    private final Project myProject;

    private final SearchScope mySearchScope;

    private final RbsContainerSymbol myContainer;

    /**
     * The result is collected across all children in a LinkedHashSet, so input order is kept and a
     * repeated symbol appears once.
     */
    private final Set<Symbol> mySymbols;

    private MyVisitor(@NotNull Project project, @NotNull SearchScope scope, @NotNull RbsContainerSymbol container) {
      mySymbols = new LinkedHashSet<>();
      myProject = project;
      mySearchScope = scope;
      myContainer = container;
    }

    @Override
    public void visitAttributeSymbol(@NotNull RbsAttributeSymbol symbol) {
      // The attribute's generated symbols take the attribute's place; the attribute itself is not
      // added.
      mySymbols.addAll(symbol.getDynamicSymbols(myProject, mySearchScope));
    }

    @Override
    public void visitModuleMethodSymbol(@NotNull RbsModuleMethodSymbol symbol) {
      // A singleton container keeps only the singleton-side symbols of a module method, and any
      // other container keeps only the instance-side ones.
      RbsDeclarationType containerDeclarationType = myContainer instanceof RbsSingletonSymbol ?
                                                    RbsDeclarationType.SINGLETON_DECLARATION :
                                                    RbsDeclarationType.INSTANCE_DECLARATION;

      symbol.getDynamicSymbols(myProject, mySearchScope)
        .stream()
        .filter(it -> it.getDeclarationType() == containerDeclarationType)
        .forEach(mySymbols::add);
    }

    @Override
    public void visitTypeVariableSymbol(@NotNull RbsTypeVariableSymbol symbol) {
      // type variables are left out of the mapped children
    }

    @Override
    public void visitSymbol(@NotNull Symbol symbol) {
      mySymbols.add(symbol);
    }
  }
}
