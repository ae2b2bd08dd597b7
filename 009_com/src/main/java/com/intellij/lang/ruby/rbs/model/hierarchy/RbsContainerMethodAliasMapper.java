/*
 * Rewrites the method aliases among a container's children into method symbols, so that each alias
 * acts as a method with the visibility of the method it names. mapChildren runs MyVisitor over the
 * children again and again, and each pass reads the output of the pass before it. An alias whose
 * target is still an unresolved alias is held back for a later pass. Once a pass changes nothing,
 * one last pass with no lookup list turns every alias still left into a public method.
 */
package com.intellij.lang.ruby.rbs.model.hierarchy;

import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodAliasSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsSingletonSymbol;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsVisibility;
import com.intellij.model.Symbol;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.util.StreamUtil;

public final class RbsContainerMethodAliasMapper implements RbsContainerHierarchyMapper {

  @Override
  public @NotNull Collection<? extends Symbol> mapChildren(@NotNull Project project, @NotNull SearchScope searchScope, @NotNull RbsContainerSymbol container, @NotNull Collection<? extends Symbol> children) {
    Collection<? extends Symbol> newChildren = children;
    Collection<? extends Symbol> oldChildren;

    // repeat until aliases of aliases are all resolved and the result no longer changes
    do {
      oldChildren = newChildren;
      // Each pass gets a fresh visitor whose lookup list is the previous output. An alias resolved
      // in one pass is an RbsMethodSymbol in the next, so an alias that names it can resolve then.
      newChildren = mapChildren(oldChildren, new MyVisitor(project, searchScope, container, oldChildren));
    }
    while (!oldChildren.equals(newChildren));

    // With an empty lookup list the visitor does no search at all. Every alias still left, such as
    // one in a chain of aliases that never reaches a method, becomes a public method symbol.
    newChildren = mapChildren(oldChildren, new MyVisitor(project, searchScope, container, List.of()));

    return newChildren;
  }

  /**
   * RbsSymbol children go through accept so that aliases reach visitMethodAliasSymbol, and other
   * symbols are kept unchanged through visitSymbol. The visitor's set is returned, in input order
   * and without duplicates.
   */
  private static @NotNull Collection<? extends Symbol> mapChildren(@NotNull Collection<? extends Symbol> children, @NotNull MyVisitor visitor) {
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
     * Children from the previous pass, searched by name for an alias target; this list is empty on
     * the final pass.
     */
    private final List<Symbol> myPreprocessedChildren;

    private final Set<Symbol> mySymbols;

    private MyVisitor(@NotNull Project project, @NotNull SearchScope scope, @NotNull RbsContainerSymbol container, @NotNull Collection<? extends Symbol> preprocessedChildren) {
      mySymbols = new LinkedHashSet<>();
      myProject = project;
      mySearchScope = scope;
      myContainer = container;
      myPreprocessedChildren = List.copyOf(preprocessedChildren);
    }

    @Override
    public void visitMethodAliasSymbol(@NotNull RbsMethodAliasSymbol symbol) {
      // A singleton alias looks up its target among the singleton side's ancestors, but the method
      // it produces still takes myContainer as its container.
      RbsContainerSymbol container = symbol.getDeclarationType() == RbsDeclarationType.SINGLETON_DECLARATION ?
                                     new RbsSingletonSymbol(myContainer) :
                                     myContainer;

      String name = symbol.getTargetName();
      RbsMethodSymbol target = null;

      if (!myPreprocessedChildren.isEmpty() && name != null) {
        // The first child with the target name decides the case. If it is an alias, this alias is
        // kept as it is for a later pass; if it is a method, its visibility is used.
        for (Symbol child : myPreprocessedChildren) {
          if (child instanceof RbsMethodAliasSymbol && ((RbsMethodAliasSymbol)child).getName().equals(name)) {
            mySymbols.add(symbol);
            return;
          }
          if (child instanceof RbsMethodSymbol && ((RbsMethodSymbol)child).getName().equals(name)) {
            target = (RbsMethodSymbol)child;
            break;
          }
        }

        if (target == null) {
          // When nothing matches locally, takes the first method with the same name among the
          // children of the super-ancestors, skipping any ancestor that itself has this container
          // among its ancestors.
          target = container.superAncestors(myProject, mySearchScope)
            .filter(it -> it.allAncestors(myProject, mySearchScope).noneMatch(container::equals))
            .flatMap(it -> it.children(myProject, mySearchScope))
            .<RbsMethodSymbol>mapMulti(StreamUtil.select(RbsMethodSymbol.class))
            .filter(it -> it.getName().equals(name))
            .findFirst()
            .orElse(null);
        }
      }

      // Falls back to public when the target name is null, when nothing matched, or when the
      // lookup list is empty.
      RbsVisibility visibility = target != null ? target.getVisibility() : RbsVisibility.PUBLIC_VISIBILITY;

      mySymbols.add(new RbsMethodSymbol(visibility, symbol.getDeclarationType(), myContainer, symbol.getName(), symbol));
    }

    @Override
    public void visitSymbol(@NotNull Symbol symbol) {
      mySymbols.add(symbol);
    }
  }
}
