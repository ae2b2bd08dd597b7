/*
 * Models one named specifier inside an ES6 import declaration. Resolution is cached through
 * ResolveCache. A default specifier resolves to the module's default export. Any other specifier
 * is resolved by name through ES6PsiUtil.processSpecifier into a sink; if no valid match is found,
 * resolution outside TypeScript falls back to a walk-up search seeded with inner alias types.
 * During scope processing the alias, when present, stands in as the declaration, and deletion
 * edits the enclosing declaration so the remaining statement stays well formed.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportSpecifierStub;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.WalkUpResolveProcessor;
import com.intellij.lang.javascript.validation.HighlightSeverityHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.refactoring.rename.BindablePsiReference;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "import" statement can be used to import live bindings exported from another module
 */

public class ES6ImportSpecifierImpl extends ES6ImportExportSpecifierBase<ES6ImportSpecifierStub>
  implements ES6ImportSpecifier, BindablePsiReference, HighlightSeverityHolder {
  public ES6ImportSpecifierImpl(final ASTNode node) {
    super(node);
  }

  public ES6ImportSpecifierImpl(final ES6ImportSpecifierStub stub) {
    super(stub, ES6ElementTypes.IMPORT_SPECIFIER);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JS-aware visitors get the import-specific callback; any other visitor falls back to the
    // generic dispatch.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitImportSpecifier(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    ES6ImportSpecifierAlias alias = getAlias();
    if (place == this) return true;  // the specifier does not declare anything for itself
    
    // An alias, when present, declares the local name, so processing is delegated to it; otherwise
    // this specifier is offered to the processor. The boolean returned tells the caller whether to
    // keep processing.
    return alias != null ? alias.processDeclarations(processor, state, lastParent, place) : processor.execute(this, state);
  }

  @Override
  @Nullable
  public ES6ImportSpecifierAlias getAlias() {
    return (ES6ImportSpecifierAlias)getStubOrPsiChild(ES6ElementTypes.IMPORT_SPECIFIER_ALIAS);
  }

  @NotNull
  protected ResolveResult[] multiResolve(boolean incompleteCode, @Nullable Collection<ES6ImportExportSpecifier> visited) {
    // The resolver lambda ignores its arguments and resolves this element. ResolveCache keys the
    // result on this element and the incompleteCode flag, with recursion prevention switched on.
    return ResolveCache.getInstance(getProject())
      .resolveWithCaching(this, (ResolveCache.PolyVariantResolver<ES6ImportSpecifierImpl>)(r, c) -> resolveImportSpecifier(this), true, incompleteCode);
  }
  @NotNull
  private static ResolveResult[] resolveImportSpecifier(@NotNull ES6ImportSpecifier specifier) {
    if (specifier.isDefault()) {
      return resolveDefaultExport((ES6ImportExportSpecifierBase)specifier);
    }

    String importName = specifier.getReferenceName();
    // A missing name yields no results, so the sink and the alias fallback are never reached.
    if (importName == null) return ResolveResult.EMPTY_ARRAY;

    // The sink collects matches for importName. processSpecifier feeds the sink and also returns
    // any inner alias types it encountered.
    ResolveResultSink sink = new ResolveResultSink(specifier, importName, true);
    List<JSType> innerAliases = ES6PsiUtil.processSpecifier(specifier, sink);

    ResolveResult[] results = sink.getResultsAsResolveResults();
    // The fallback runs only when none of the sink's results is valid and at least one inner alias
    // was collected; otherwise the sink's results are returned as they are, even if they are
    // empty.
    if (Arrays.stream(results).noneMatch(ResolveResult::isValidResult) && !innerAliases.isEmpty()) {
      return resolveWithInnerAliases(specifier, innerAliases);
    }

    return results;
  }

  public static ResolveResult[] resolveWithInnerAliases(@NotNull ES6ImportExportSpecifier specifier,
                                                         @NotNull List<JSType> innerAliases) {
    // no fallback resolution over inner aliases for TypeScript
    if (DialectDetector.isTypeScript(specifier)) {
      return ResolveResult.EMPTY_ARRAY;
    }

    String name = specifier.getReferenceName();
    if (name == null) return ResolveResult.EMPTY_ARRAY;

    // Starts a walk-up search from the specifier within its own file, seeds it with the inner
    // alias types, and keeps only complete name matches.
    WalkUpResolveProcessor walkUp = new WalkUpResolveProcessor(name, specifier.getContainingFile(), specifier);
    ES6PsiUtil.addInnerAliases(innerAliases, walkUp);
    walkUp.setAddOnlyCompleteMatches(true);

    JSReferenceExpressionResolver.processAllSymbols(walkUp);

    return walkUp.getResults();
  }


  @Nullable
  @Override
  public ES6ImportDeclaration getDeclaration() {
    // The parent declaration of an import specifier is an import declaration, so the base result
    // is narrowed here.
    return (ES6ImportDeclaration)super.getDeclaration();
  }

  @NotNull
  public Object[] getVariants() {
    // This reference offers no completion variants.
    return ArrayUtil.EMPTY_OBJECT_ARRAY;
  }

  @Override
  public void delete() throws IncorrectOperationException {
    ES6ImportDeclaration declaration = getDeclaration();
    if (declaration == null) {
      super.delete();
      return;
    }
    ES6ImportSpecifier[] importSpecifiers = declaration.getImportSpecifiers();
    ES6ImportedBinding[] importedBindings = declaration.getImportedBindings();
    // A lone specifier with no other bindings removes the whole statement. With a default or
    // namespace binding present, only the brace group is removed so that the binding is kept.
    if (importSpecifiers.length == 1) {
      // we have to check if there are default import and namespace import to delete proper in case only one import specifier exists
      if (importedBindings.length == 0) {
        declaration.delete(); // delete all import declaration if only one import specifier exists
        return;
      }

      boolean result = deleteSpecifierAndKeepBinding(declaration);
      if (!result) {
        // If the brace group cannot be located, only this specifier element is removed.
        super.delete();
        return;
      }
    }
    else {
      assert importSpecifiers.length > 1;
      // With several specifiers, this one is removed together with its adjoining comma, leaving
      // the rest of the list intact.
      JSChangeUtil.removeRangeWithRemovalOfCommas(getNode(), declaration.getNode());
    }
  }

  // return true if specifier was successfully deleted (false on error)
  public static boolean deleteSpecifierAndKeepBinding(@NotNull ES6ImportExportDeclaration declaration) {
    // The removed span starts at the first comma, or at "{" when there is no comma, and runs
    // through "}" inclusive, because the end bound is the node after the brace. For example,
    // "import a, {b} from 'm'" loses ", {b}" and becomes "import a from 'm'".
    ASTNode startToken = declaration.getNode().findChildByType(JSTokenTypes.COMMA);
    if (startToken == null) startToken = declaration.getNode().findChildByType(JSTokenTypes.LBRACE);
    ASTNode endToken = declaration.getNode().findChildByType(JSTokenTypes.RBRACE);
    if (startToken == null || endToken == null) return false;
    declaration.getNode().removeRange(startToken, endToken.getTreeNext());
    return true;
  }
}
