/*
 * Finds the type declarations that a Ruby symbol's RBS type signature points to, for navigating
 * from a symbol to its type. A Ruby symbol is passed to a visitor, which converts matching RBS
 * signatures into Ruby types and collects them in its list. The collected types are then split
 * into their union and intersection members and deduplicated in first-seen order. Each type's
 * birth symbol is resolved, and every declaration of that symbol becomes a navigation target.
 */
package com.intellij.lang.ruby.rbs.ruby.model.navigation;

import com.intellij.codeInsight.navigation.SymbolTypeProvider;
import com.intellij.lang.ruby.rbs.model.psi.RbsSearchScope;
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeConverter;
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeSignatureUtil;
import com.intellij.model.Symbol;
import com.intellij.model.psi.PsiSymbolService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeUtil;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeWithNilability;
import org.jetbrains.plugins.ruby.ruby.model.RubySymbol;
import org.jetbrains.plugins.ruby.ruby.model.RubySymbolVisitor;
import org.jetbrains.plugins.ruby.ruby.model.impl.RubyGlobalVariableSymbol;

public final class RbsRubySymbolTypeProvider implements SymbolTypeProvider {

  @Override
  public @NotNull List<? extends Symbol> getSymbolTypes(@NotNull Project project, @NotNull Symbol symbol) {
    if (symbol instanceof RubySymbol rubySymbol) {
      MyVisitor visitor = new MyVisitor(project);
      rubySymbol.accept(visitor);
      List<Symbol> targets = new SmartList<>();
      // Flattening splits union and intersection types into their members, and the LinkedHashSet
      // drops repeats while keeping order; for example, collected types Integer | String and
      // Integer flatten to Integer, String, Integer and are reduced to Integer, String.
      for (RType type : new LinkedHashSet<>(ContainerUtil.flatMap(visitor.myTypes, RTypeUtil::flattenUnionAndIntersectionType))) {
        org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol target = RTypeUtil.getBirthTypeSymbol(type);
        // Types without a birth symbol give no target and are skipped.
        if (target == null) continue;
        // A type whose symbol has several declarations yields one target per declaration, so the
        // result can be longer than the number of types.
        for (PsiElement declaration : target.getAllDeclarations(null)) {
          targets.add(PsiSymbolService.getInstance().asSymbol(declaration));
        }
      }
      return Collections.unmodifiableList(targets);
    }
    else {
      // Symbols that are not Ruby symbols have no RBS-derived types here.
      return Collections.emptyList();
    }
  }

  /**
   * Overrides only the global-variable visit, so other kinds of Ruby symbols leave myTypes empty
   * and produce no targets.
   */
  private static final class MyVisitor implements RubySymbolVisitor {
    private final Project myProject;
    private final SearchScope mySearchScope;
    private final List<RType> myTypes = new SmartList<>();

    private MyVisitor(@NotNull Project project) {
      myProject = project;
      // The RBS collection scope is computed once per visitor and shared by the signature lookup
      // and the type conversion.
      mySearchScope = RbsSearchScope.collectionScope(project);
    }

    @Override
    public void visitGlobalVariableSymbol(@NotNull RubyGlobalVariableSymbol symbol) {
      RbsRubyTypeSignatureUtil.findGlobalVariableTypeSignature(myProject, mySearchScope, symbol).ifPresent((ignored, typeSignature) -> {
        RTypeWithNilability typeWithNilability = RbsRubyTypeConverter.convert(myProject, mySearchScope, typeSignature, null);
        // A signature that does not convert, or converts to an empty type, adds nothing instead of
        // adding an empty entry.
        if (typeWithNilability == null || typeWithNilability.isEmpty()) {
          return;
        }
        myTypes.add(typeWithNilability.getType());
      });
    }
  }
}
