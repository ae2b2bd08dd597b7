/*
 * Finds usages of a default-exported element by going through the modules that import its file. It
 * first searches every reference to the enclosing file, then keeps those sitting in an import
 * declaration's from clause. For each such import, it searches the usages of each non-namespace
 * imported binding within the caller's scope and passes them to the caller's consumer.
 */
package com.intellij.lang.ecmascript6.findUsages;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ES6ExportDefaultReferenceSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {

  /**
   * Passing true makes the base class run processQuery inside a read action.
   */
  protected ES6ExportDefaultReferenceSearcher() {
    super(true);
  }

  @Override
  public void processQuery(@NotNull ReferencesSearch.SearchParameters queryParameters, @NotNull final Processor<PsiReference> consumer) {
    PsiElement element = queryParameters.getElementToSearch();

    // A constructor search is redirected to its class, because the export default assignment is
    // the class's parent, not the constructor's.
    if (element instanceof JSFunction &&
        ((JSFunction)element).isConstructor() &&
         element.getParent() instanceof JSClass) {
      element = element.getParent();
    }

    // The element must be a direct child of the export default assignment, as a class is in export
    // default class A {}; anything else ends the search with no results.
    element = element.getParent();

    if(!(element instanceof ES6ExportDefaultAssignment)) return;

    PsiElement file = TypeScriptPsiUtil.getTopLevelContainer(element);

    if(file == null) return;

    // All file references are collected before any is processed; an empty result means no module
    // imports this file.
    Collection<PsiReference> fileReferences = ReferencesSearch.search(file).findAll();

    if(fileReferences.isEmpty()) return;

    SearchScope scope = queryParameters.getEffectiveSearchScope();

    for(PsiReference fileReference : fileReferences) {
      PsiElement fileReferenceElement = fileReference.getElement();

      // Only references located in a from clause count, and only when that clause belongs to an
      // import declaration.
      if(fileReferenceElement instanceof ES6FromClause) {
        PsiElement importDeclaration = fileReferenceElement.getParent();
        if(importDeclaration instanceof ES6ImportDeclaration) {
          for (ES6ImportedBinding binding : ((ES6ImportDeclaration)importDeclaration).getImportedBindings()) {
            // Namespace imports such as import * as ns are skipped, while every other binding of
            // the same declaration is searched.
            if (binding.isNamespaceImport()) continue;
            ReferencesSearch.search(binding, scope).forEach(consumer);
          }
        }
      }
    }
  }

}
