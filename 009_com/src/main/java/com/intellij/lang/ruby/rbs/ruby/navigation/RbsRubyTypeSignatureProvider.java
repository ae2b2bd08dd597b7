/*
 * Maps a Ruby declaration to the RBS signature symbols that describe it. The declaration is fed to
 * a single visitor twice: once as a Ruby symbol, which only global variables use, and once as its
 * underlying PSI element. Classes, modules and constants are looked up directly by fully qualified
 * name. Variables, aliases and methods are found by looking for a named child of the right kind
 * inside the enclosing RBS container, and methods may also come from interfaces among the
 * container's ancestors. Results gather in an ordered set, so a signature reached by both paths
 * appears only once.
 */
package com.intellij.lang.ruby.rbs.ruby.navigation;

import com.intellij.lang.ruby.rbs.RbsFileType;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsConstantSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsGlobalVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInstanceVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInterfaceSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsSearchScope;
import com.intellij.lang.ruby.rbs.ruby.model.impl.RbsRubyContainerSymbol;
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeUtil;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Symbol;
import com.intellij.model.psi.PsiSymbolService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.RAliasStatement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RSingletonMethod;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.modules.RModule;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RConstant;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.fields.RClassVariable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.fields.RInstanceVariable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.visitors.RubyElementVisitor;
import org.jetbrains.plugins.ruby.ruby.model.RubySymbol;
import org.jetbrains.plugins.ruby.ruby.model.RubySymbolVisitor;
import org.jetbrains.plugins.ruby.ruby.model.impl.RubyGlobalVariableSymbol;
import org.jetbrains.plugins.ruby.ruby.navigation.RubyTypeSignatureProvider;
import org.jetbrains.plugins.ruby.util.StreamUtil;

public final class RbsRubyTypeSignatureProvider implements RubyTypeSignatureProvider {
  @Override
  public @NotNull List<? extends Symbol> getTypeSignatures(@NotNull Project project, @NotNull SearchScope searchScope, @NotNull Symbol declaration) {
    // Intersecting the caller's scope with the RBS collection scope means results must satisfy
    // both scopes.
    MyVisitor visitor = new MyVisitor(project, searchScope.intersectWith(RbsSearchScope.collectionScope(project)));
    if (declaration instanceof RubySymbol symbol) {
      symbol.accept(visitor);
    }
    // This runs even after the symbol visit, since class, method, variable and alias lookups work
    // from PSI elements, not symbols.
    PsiElement element = PsiSymbolService.getInstance().extractElementFromSymbol(declaration);
    if (element != null) {
      element.accept(visitor);
    }
    // The copy keeps the set's insertion order, so symbol-path results come before PSI-path
    // results.
    return List.copyOf(visitor.mySymbols);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull PsiFile file) {
    // Ignores the file and the search scope: any file of the RBS file type anywhere in the
    // project's full scope makes the provider available.
    return FileTypeIndex.containsFileOfType(RbsFileType.INSTANCE, GlobalSearchScope.allScope(project));
  }

  private static final class MyVisitor extends RubyElementVisitor implements RubySymbolVisitor {
    private final Project myProject;
    private final SearchScope mySearchScope;
    /**
     * Insertion-ordered and duplicate-free, so the same signature found by both visit paths is
     * returned once.
     */
    private final Set<Symbol> mySymbols = new LinkedHashSet<>();

    private MyVisitor(@NotNull Project project, @NotNull SearchScope searchScope) {
      myProject = project;
      mySearchScope = searchScope;
    }

    @Override
    public void visitGlobalVariableSymbol(@NotNull RubyGlobalVariableSymbol symbol) {
      RbsGlobalVariableSymbol.find(myProject, mySearchScope, symbol.getName()).ifPresent(mySymbols::add);
    }

    @Override
    public void visitRAliasStatement(@NotNull RAliasStatement statement) {
      RbsContainerSymbol container = findContainerSymbol(statement);
      if (container == null) {
        return;
      }
      // The alias's new name is looked up among the container's RBS method children; only the
      // first match is kept.
      container.children(myProject, mySearchScope)
        .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
        .filter(it -> it.getName().equals(statement.getNewName()))
        .findFirst()
        .ifPresent(mySymbols::add);
    }

    @Override
    public void visitRClass(@NotNull RClass clazz) {
      // The class's nesting-aware full path becomes the Fqn used for the lookup.
      RbsClassSymbol.find(myProject, mySearchScope, Fqn.of(clazz.getFQNWithNesting().getFullPath())).ifPresent(mySymbols::add);
    }

    @Override
    public void visitRClassVariable(@NotNull RClassVariable classVariable) {
      // Without an RBS container there is nowhere to look for the class variable, so nothing is
      // added.
      RbsContainerSymbol container = findContainerSymbol(classVariable);
      if (container == null) {
        return;
      }
      container.children(myProject, mySearchScope)
        .mapMulti(StreamUtil.select(RbsClassVariableSymbol.class))
        .filter(it -> it.getName().equals(classVariable.getName()))
        .findFirst()
        .ifPresent(mySymbols::add);
    }

    @Override
    public void visitRConstant(@NotNull RConstant constant) {
      // Constants are resolved by full path, just like classes and modules, not through a
      // container.
      RbsConstantSymbol.find(myProject, mySearchScope, Fqn.of(constant.getFQNWithNesting().getFullPath())).ifPresent(mySymbols::add);
    }

    @Override
    public void visitRInstanceVariable(@NotNull RInstanceVariable instanceVariable) {
      RbsContainerSymbol container = findContainerSymbol(instanceVariable);
      if (container == null) {
        return;
      }
      container.children(myProject, mySearchScope)
        .mapMulti(StreamUtil.select(RbsInstanceVariableSymbol.class))
        .filter(it -> it.getName().equals(instanceVariable.getName()))
        .findFirst()
        .ifPresent(mySymbols::add);
    }

    @Override
    public void visitRMethod(@NotNull RMethod method) {
      // Ancestors that appear before the container in the ancestor stream are dropped, and later
      // non-interface ancestors are filtered out; the first method with the same name wins, so a
      // method in the container shadows one from an interface.
      RbsContainerSymbol container = findContainerSymbol(method);
      if (container == null) {
        return;
      }
      // the container itself and the interfaces it pulls in, starting from the container
      container.allAncestors(myProject, mySearchScope)
        .dropWhile(it -> !it.equals(container))
        .filter(it -> it.equals(container) || it instanceof RbsInterfaceSymbol)
        .flatMap(it -> it.children(myProject, mySearchScope))
        .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
        .filter(it -> it.getName().equals(method.getName()))
        .findFirst()
        .ifPresent(mySymbols::add);
    }

    @Override
    public void visitRModule(@NotNull RModule module) {
      RbsModuleSymbol.find(myProject, mySearchScope, Fqn.of(module.getFQNWithNesting().getFullPath())).ifPresent(mySymbols::add);
    }

    @Override
    public void visitRSingletonMethod(@NotNull RSingletonMethod singletonMethod) {
      // The search matches by name alone, just as for instance methods, so a same-named method in
      // the container or its interfaces is accepted.
      RbsContainerSymbol container = findContainerSymbol(singletonMethod);
      if (container == null) {
        return;
      }
      container.allAncestors(myProject, mySearchScope)
        .dropWhile(it -> !it.equals(container))
        .filter(it -> it.equals(container) || it instanceof RbsInterfaceSymbol)
        .flatMap(it -> it.children(myProject, mySearchScope))
        .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
        .filter(it -> it.getName().equals(singletonMethod.getName()))
        .findFirst()
        .ifPresent(mySymbols::add);
    }

    // containers backed by Ruby code rather than RBS declarations are ignored
    private @Nullable RbsContainerSymbol findContainerSymbol(@NotNull PsiElement element) {
      // Returns null when no RBS container is found; every caller then adds nothing.
      RbsContainerSymbol container = RbsRubyTypeUtil.findContainerSymbolForRubyElement(myProject, mySearchScope, element);
      // A null lookup result fails the instanceof test and is returned unchanged as null.
      return container instanceof RbsRubyContainerSymbol ? null : container;
    }
  }
}
