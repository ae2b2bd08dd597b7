/*
 * Creates rename targets for RBS symbols, offering one only when no declaration of the symbol
 * exists in library scope, and builds the concrete target with the symbol visitor. Any other
 * symbol, or one declared in a library, gets null.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.model.Symbol;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.ProjectScope;
import com.intellij.refactoring.rename.api.RenameTarget;
import com.intellij.refactoring.rename.symbol.SymbolRenameTargetFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RbsSymbolRenameTargetFactory implements SymbolRenameTargetFactory {

  @Override
  public @Nullable RenameTarget renameTarget(@NotNull Project project, @NotNull Symbol symbol) {
    // Non-RBS symbols and symbols with a library declaration short-circuit to null, so no RBS
    // rename target is offered for them.
    if (symbol instanceof RbsSymbol rbsSymbol && isRenamable(project, symbol)) {
      RbsSearchRenameTargetVisitor searchRenameTargetVisitor = new RbsSearchRenameTargetVisitor(project);
      rbsSymbol.accept(searchRenameTargetVisitor);

      // Can still be null if the symbol's accept called no visit method that assigns a target.
      return searchRenameTargetVisitor.getSearchRenameTarget();
    }

    return null;
  }

  // renamable only if no declaration is found in libraries: the processor stops at the first one
  private static boolean isRenamable(@NotNull Project project, @NotNull Symbol symbol) {
    // The processor does nothing but stop, so the call only tests whether any library declaration
    // exists; symbols declared solely in project files yield true.
    return RbsPsiSymbolDeclarationSearcher.processDeclarations(
      project,
      ProjectScope.getLibrariesScope(project),
      symbol,
      declaration -> false
    );
  }
}
