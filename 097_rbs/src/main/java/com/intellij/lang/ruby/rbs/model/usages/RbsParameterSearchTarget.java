/*
 * Builds the find-usages target for an RBS parameter symbol on top of the shared base that holds
 * the project, scopes and symbol. A parameter has a single scope that serves as both its
 * declarations scope and its use scope. Text search looks for the bare parameter name in that
 * scope. The maximal search scope is narrowed to the enclosing class statement, or to the
 * declaration alone, and is labelled with the containing symbol's description.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.impl.RbsParameterSymbol;
import com.intellij.model.Pointer;
import com.intellij.model.psi.PsiSymbolDeclaration;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.lang.ruby.rbs.psi.RbsClassStatementElement;
import com.intellij.util.ObjectUtils;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.presentation.PresentableSymbol;
import org.jetbrains.plugins.ruby.model.psi.declaration.PsiSymbolDeclarationService;
import org.jetbrains.plugins.ruby.util.StreamUtil;

final class RbsParameterSearchTarget extends RbsSearchTargetBase<RbsParameterSymbol> {
  RbsParameterSearchTarget(@NotNull Project project,
                           @NotNull SearchScope symbolUseScope,
                           @NotNull RbsParameterSymbol symbol) {
    // The same scope is passed twice, so a parameter's declarations scope and use scope are always
    // equal.
    super(project, symbolUseScope, symbolUseScope, symbol);
  }

  @Override
  public @NotNull Pointer<RbsParameterSearchTarget> createPointer() {
    // The fields are copied into locals so the lambda captures only the project and the scope, not
    // this target.
    Project project = myProject;
    SearchScope symbolUseScope = mySymbolUseScope;
    Pointer<RbsParameterSymbol> parameterPointer = mySymbol.createPointer();
    // Dereferencing gives null when the parameter can no longer be restored or the project has
    // been disposed; otherwise it builds a fresh target with the saved scope.
    return Pointer.delegatingPointer(parameterPointer,
                                     parameter -> project.isDisposed() ? null : new RbsParameterSearchTarget(project,
                                                                                                             symbolUseScope,
                                                                                                             parameter));
  }

  @Override
  public @NotNull SearchScope getMaximalSearchScope() {
    PsiElement declarationElement = mySymbol.getElement();
    // Falls back to the declaration element itself when it has no enclosing class statement.
    PsiElement scope = ObjectUtils.coalesce(
      PsiTreeUtil.getParentOfType(declarationElement, RbsClassStatementElement.class),
      declarationElement
    );
    // Takes the first presentable symbol declared at that element and capitalizes its short
    // description; the name stays null when there is no such symbol.
    String presentableSymbolName = PsiSymbolDeclarationService.getInstance().getDeclarations(scope)
      .stream()
      .map(PsiSymbolDeclaration::getSymbol)
      .mapMulti(StreamUtil.select(PresentableSymbol.class))
      .findFirst()
      .map(presentableSymbol -> presentableSymbol.getPresentation().shortDescription())
      .map(description -> StringUtil.capitalizeWords(description, true))
      .orElse(null);

    return new LocalSearchScope(scope, presentableSymbolName);
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    // Only the plain parameter name is searched, and only within the use scope.
    return Set.of(SearchRequest.of(mySymbol.getName(), mySymbolUseScope));
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    return TargetPresentation.builder(mySymbol.getName())
      .icon(mySymbol.getPresentation().icon())
      .presentation();
  }
}
