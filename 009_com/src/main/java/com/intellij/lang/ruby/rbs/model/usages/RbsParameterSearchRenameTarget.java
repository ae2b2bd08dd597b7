/*
 * Wraps a parameter symbol as a target for find-usages and rename, confined to a local scope. That
 * scope is the enclosing class statement, or the parameter itself. Its display name comes from the
 * first presentable symbol that the scope declares. Text search uses the same scope.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.impl.RbsParameterSymbol;
import com.intellij.lang.ruby.rbs.psi.RbsClassStatementElement;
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
import com.intellij.util.ObjectUtils;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.presentation.PresentableSymbol;
import org.jetbrains.plugins.ruby.model.psi.PsiSymbolDeclarationHost;
import org.jetbrains.plugins.ruby.util.StreamUtil;

final class RbsParameterSearchRenameTarget extends RbsSearchRenameTarget<RbsParameterSymbol> {

  RbsParameterSearchRenameTarget(@NotNull Project project, @NotNull RbsParameterSymbol symbol) {
    super(project, symbol);
  }

  @Override
  public @NotNull Pointer<RbsParameterSearchRenameTarget> createPointer() {
    // The target is restored only while the project is open; a disposed project makes the pointer
    // yield null.
    return Pointer.delegatingPointer(mySymbol.createPointer(), symbol -> {
      if (!myProject.isDisposed()) {
        return new RbsParameterSearchRenameTarget(myProject, symbol);
      }
      return null;
    });
  }

  @Override
  public @NotNull SearchScope getMaximalSearchScope() {
    final PsiElement element = mySymbol.getElement();
    // Uses the nearest enclosing RbsClassStatementElement. When there is none, the scope shrinks
    // to the parameter element alone.
    final PsiElement scope = ObjectUtils.coalesce(PsiTreeUtil.getParentOfType(element, RbsClassStatementElement.class), element);

    // The display name is the capitalized short description of the first PresentableSymbol
    // declared by the scope. It is null when the scope is not a PsiSymbolDeclarationHost or
    // declares no presentable symbol.
    final String displayName = Stream.ofNullable(ObjectUtils.tryCast(scope, PsiSymbolDeclarationHost.class))
      .flatMap(it -> it.getSymbolDeclarations().stream())
      .map(PsiSymbolDeclaration::getSymbol)
      .mapMulti(StreamUtil.select(PresentableSymbol.class))
      .findFirst()
      .map(it -> StringUtil.capitalizeWords(it.getPresentation().shortDescription(), true))
      .orElse(null);

    // A local scope keeps searches and renames of the parameter from reaching outside its class
    // statement.
    return new LocalSearchScope(scope, displayName);
  }

  @Override
  public @NotNull String getTargetName() {
    return mySymbol.getName();
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    // Text occurrences of the name are looked for only inside the same local scope, so same-named
    // parameters elsewhere are left alone.
    return Set.of(SearchRequest.of(mySymbol.getName(), getMaximalSearchScope()));
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    // No location text is set, unlike module method targets; the presentation shows only the name
    // and icon.
    return TargetPresentation.builder(mySymbol.getName())
      .icon(mySymbol.getPresentation().icon())
      .presentation();
  }

}
