/*
 * Produces completion items for a JavaScript reference expression at the caret by merging smart
 * variants with default variants. In smart completion with smart variants available, only those
 * are offered. Otherwise the default variants are computed, TypeScript global variants are
 * appended for unqualified references, and both collections are merged with the smart ones first.
 * One JSInsertHandler is shared by every item that has no handler of its own.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.TailType;
import com.intellij.codeInsight.completion.CompletionData;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.completion.TypeScriptCompletionUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSReferenceCompletionProvider extends CompletionProvider<CompletionParameters> {

  protected void addCompletions(@NotNull CompletionParameters parameters, final ProcessingContext context, final @NotNull CompletionResultSet result) {
    PsiElement parent = parameters.getPosition().getParent();
    // The cast below relies on the caret's parent being a reference expression; the assert checks
    // this only when assertions are enabled.
    assert parent instanceof JSReferenceExpression;

    final JSReferenceExpression referenceExpression = (JSReferenceExpression)parent;
    final PsiFile containingFile = referenceExpression.getContainingFile();

    // True only for the ECMAScript 4 language; the flag is passed on to the default-variant
    // calculation.
    boolean ecma =
      containingFile.getLanguage() ==
  JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    Collection smartVariants = JSSmartCompletionVariantsHandler.getSmartVariants(referenceExpression);

     final JSInsertHandler<?> insertHandler = new JSInsertHandler<Object>();
    // A null smart-variant result falls through to default variants even in smart completion.
    if (smartVariants != null && parameters.getCompletionType() == CompletionType.SMART) {
      addVariants(smartVariants, Collections.emptyList(), insertHandler, result);
      return;
    }

    final Collection variants = JSReferenceCompletionUtil.calcDefaultVariants(referenceExpression, containingFile, ecma);
    
    // Global TypeScript variants are added to the same collection, so they are merged together
    // with the defaults.
    addVariantsToImport(referenceExpression, containingFile, variants);
    
    addVariants(smartVariants != null ? smartVariants : Collections.emptyList(), variants, insertHandler, result);
  }

  private static void addVariantsToImport(JSReferenceExpression referenceExpression, PsiFile containingFile, Collection variants) {
    // add global variants
    if (DialectDetector.isTypeScript(referenceExpression)) {
      // Uses the resolve qualifier when the implementation class provides it; global variants are
      // added only when there is no qualifier.
      JSExpression qualifier =
        referenceExpression instanceof JSReferenceExpressionImpl
        ?((JSReferenceExpressionImpl) referenceExpression).getResolveQualifier()
        :referenceExpression.getQualifier();

      if (qualifier == null) {
        PsiElement parent = referenceExpression.getParent();

        // Self-references get no global variants.
        if (JSResolveUtil.isSelfReference(parent, referenceExpression)) {
          return;
        }
        TypeScriptCompletionUtil.addAllVariants(referenceExpression, containingFile, variants);
      }
    }
  }

  /**
   * Smart variants always win on name clashes: for smart foo and defaults foo and bar, the result
   * is the smart foo followed by bar.
   */
  private static void addVariants(@NotNull final Collection smartVariants,
                                  @NotNull final Collection variants,
                                  final JSInsertHandler<?> insertHandler,
                                  final CompletionResultSet result) {

    final Set<String> smartVariantsLookups = new THashSet<>(smartVariants.size());
    
    for (Object o : smartVariants) {
      final LookupElement element = CompletionData.objectToLookupItem(o);
      smartVariantsLookups.add(element.getLookupString());
      addVariant(insertHandler, element, result);
    }

    for (Object o : variants) {
      final LookupElement element = CompletionData.objectToLookupItem(o);
      if (smartVariantsLookups.contains(element.getLookupString())) continue;
  
      addVariant(insertHandler, element, result);
    }
  }

  /**
   * Only a LookupItem without an insert handler gets the shared handler and an unknown tail type;
   * items that already have a handler keep their own tail type too.
   */
  private static void addVariant(final JSInsertHandler<?> insertHandler, final LookupElement element, final CompletionResultSet result) {
    if (element instanceof LookupItem) {
      final LookupItem lookupItem = (LookupItem)element;
      if (lookupItem.getInsertHandler() == null) {
        lookupItem.setInsertHandler(insertHandler);
        lookupItem.setTailType(TailType.UNKNOWN);
      }
    }

    if (element != null) result.addElement(element);
  }
}
