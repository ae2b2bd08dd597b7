/*
 * Decides which RBS symbols can be renamed and builds the rename target for each one. Non-RBS
 * symbols and symbols with any declaration in library scope are refused. Attribute symbols get an
 * attribute-specific target that carries their declaration and use scopes, and instance-variable
 * and method symbols that have an original declaration are redirected to it. The listed symbol
 * classes are wrapped around their search target, and every other symbol gets no target.
 */
package com.intellij.lang.ruby.rbs.model.rename;

import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsConstantSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsContainerTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsGlobalVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInstanceVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInterfaceSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodAliasSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsParameterSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsUseClauseAliasSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.model.usages.RbsSearchTarget;
import com.intellij.lang.ruby.rbs.model.usages.UtilKt;
import com.intellij.model.Symbol;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.refactoring.rename.api.RenameTarget;
import com.intellij.refactoring.rename.symbol.SymbolRenameTargetFactory;
import com.intellij.util.ObjectUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RbsSymbolRenameTargetFactory implements SymbolRenameTargetFactory {
  /**
   * Matched by exact class in getRenameTarget, so a subclass of a listed type is not accepted
   * unless it is listed itself; RbsAttributeSymbol is absent because it is handled before the list
   * is consulted.
   */
  private static final List<Class<? extends RbsSymbol>> DELEGATING_CLASSES = List.of(RbsClassSymbol.class,
                                                                                     RbsClassVariableSymbol.class,
                                                                                     RbsConstantSymbol.class,
                                                                                     RbsContainerTypeVariableSymbol.class,
                                                                                     RbsGlobalVariableSymbol.class,
                                                                                     RbsInstanceVariableSymbol.class,
                                                                                     RbsInterfaceSymbol.class,
                                                                                     RbsMethodAliasSymbol.class,
                                                                                     RbsMethodSymbol.class,
                                                                                     RbsMethodTypeVariableSymbol.class,
                                                                                     RbsModuleMethodSymbol.class,
                                                                                     RbsModuleSymbol.class,
                                                                                     RbsParameterSymbol.class,
                                                                                     RbsTypeAliasSymbol.class,
                                                                                     RbsTypeAliasTypeVariableSymbol.class,
                                                                                     RbsUseClauseAliasSymbol.class);

  @Override
  public @Nullable RenameTarget renameTarget(final @NotNull Project project, final @NotNull Symbol symbol) {
    // Gives the same result as the static getRenameTarget, which can also be called without a
    // factory instance.
    return getRenameTarget(project, symbol);
  }

  public static @Nullable RenameTarget getRenameTarget(final @NotNull Project project, final @NotNull Symbol symbol) {
    // Both refusals come before any other check, and because recursive calls pass through here
    // again, an original declaration found in a library also yields null.
    if (!(symbol instanceof RbsSymbol rbsSymbol) || !isRenamable(project, symbol)) return null;

    if (symbol instanceof RbsAttributeSymbol attributeSymbol) {
      final SearchScope declarationsScope = RbsSearchTarget.getSymbolDeclarationsScope(project, attributeSymbol);
      final SearchScope useScope = RbsSearchTarget.getSymbolUseScope(project, attributeSymbol);
      return new RbsAttributeRenameTarget(project, declarationsScope, useScope, attributeSymbol);
    }
    else if (symbol instanceof RbsInstanceVariableSymbol instanceVariableSymbol) {
      // Renaming an instance variable that points back to an original declaration renames that
      // declaration instead; if the original is not an RBS symbol, the recursive call returns
      // null. With no original, the symbol falls through to the class list, where
      // RbsInstanceVariableSymbol is present.
      Symbol originalDeclaration = instanceVariableSymbol.getOriginalDeclaration();
      if (originalDeclaration != null) {
        return getRenameTarget(project, originalDeclaration);
      }
    }
    else if (symbol instanceof RbsMethodSymbol methodSymbol) {
      // Methods get the same redirection, and a method with no original declaration reaches the
      // list check as an RbsMethodSymbol.
      RbsSymbol originalDeclaration = methodSymbol.getOriginalDeclaration();
      if (originalDeclaration != null) {
        return getRenameTarget(project, originalDeclaration);
      }
    }
    
    // A listed symbol still needs a search target, and when UtilKt.searchTarget returns null, so
    // does this method.
    if (DELEGATING_CLASSES.contains(symbol.getClass())) {
      return ObjectUtils.doIfNotNull(UtilKt.searchTarget(project, rbsSymbol),
                                     searchTarget -> new RbsDelegatingRenameTarget(project, searchTarget));
    }
    return null;
  }

  // A symbol is renamable only if it has no declarations in library scope
  private static boolean isRenamable(final @NotNull Project project, final @NotNull Symbol symbol) {
    // The processor returns false on the first declaration it is given, which stops the search at
    // that point.
    return RbsPsiSymbolDeclarationSearcher.processDeclarations(project, ProjectScope.getLibrariesScope(project), symbol, (d) -> false);
  }
}
