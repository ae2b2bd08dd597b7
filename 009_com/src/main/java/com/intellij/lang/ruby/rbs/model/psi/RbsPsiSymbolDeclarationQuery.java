package com.intellij.lang.ruby.rbs.model.psi;

import com.intellij.model.Pointer;
import com.intellij.model.Symbol;
import com.intellij.model.psi.PsiSymbolDeclaration;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import org.jetbrains.annotations.NotNull;

/**
 * Query of the RBS declarations of a symbol. The symbol is restored from its pointer when the query
 * runs; a symbol that no longer restores has no declarations.
 */
public final class RbsPsiSymbolDeclarationQuery implements Query<PsiSymbolDeclaration> {
  private final @NotNull Project myProject;
  private final @NotNull SearchScope mySearchScope;
  private final @NotNull Pointer<? extends Symbol> mySymbolPointer;

  public RbsPsiSymbolDeclarationQuery(@NotNull Project project,
                                      @NotNull SearchScope searchScope,
                                      @NotNull Pointer<? extends Symbol> symbolPointer) {
    myProject = project;
    mySearchScope = searchScope;
    mySymbolPointer = symbolPointer;
  }

  @Override
  public boolean forEach(@NotNull Processor<? super PsiSymbolDeclaration> consumer) {
    Symbol symbol = mySymbolPointer.dereference();
    if (symbol == null) return true;
    return RbsPsiSymbolDeclarationSearcher.processDeclarations(myProject, mySearchScope, symbol, consumer);
  }
}
