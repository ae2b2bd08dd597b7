/*
 * Supplies completion items for a JavaScript reference expression at the caret. Smart variants are
 * added first and their lookup strings recorded. Smart completion stops there; otherwise
 * JSReferenceCompletionUtil adds the default items, skipping recorded names. The default variants
 * it returns are passed to ES6ImportCompletionUtil, which offers exported symbols. addVariant is
 * the shared path by which items reach the result set.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionData;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.completion.ES6ImportCompletionUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSReferenceCompletionProvider extends CompletionProvider<CompletionParameters> {

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
    final PsiElement parent = parameters.getPosition().getParent();
    assert parent instanceof JSReferenceExpression;
    // The parent must be a reference expression for the cast below. Returning here offers no
    // reference items at all.
    if (skipReferenceCompletionByContext(parent)) return;

    final JSReferenceExpression referenceExpression = (JSReferenceExpression)parent;
    PsiFile containingFile = referenceExpression.getContainingFile();
    final boolean ecma = containingFile.getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4;

    Collection variants = JSSmartCompletionVariantsHandler.getSmartVariants(referenceExpression);
    // calcDefaultVariants skips items whose lookup string is already in this set, so a smart name
    // is not pushed a second time.
    final Set<String> populatedSmartVariants = new THashSet<String>();

    JSInsertHandler<?> insertHandler = new JSInsertHandler<>();
    if (variants != null) {
      for (Object item : variants) {
        LookupElement element = com.intellij.codeInsight.completion.CompletionData.objectToLookupItem(item);
        populatedSmartVariants.add(element.getLookupString());

        addVariant(insertHandler, element, result);
      }

      // When variants is null, even smart completion falls through to the default items.
      if (parameters.getCompletionType() == CompletionType.SMART) return;
    }

    final Iterable defaultVariants =
      JSReferenceCompletionUtil.calcDefaultVariants(referenceExpression, containingFile, ecma, populatedSmartVariants, result);

    addVariantsToImport(referenceExpression, defaultVariants, result);
  }

  /**
   * ActionScript is never skipped. The keyword contributor methods get a null result set and are
   * used only for their boolean answer. The second method is consulted only when the first returns
   * false.
   */
  private static boolean skipReferenceCompletionByContext(@NotNull PsiElement parent) {
    if (DialectDetector.isActionScript(parent)) return false;
    final boolean empty = ES6CompletionKeywordsContributor.addFromOrAsKeyword(null, parent);
    if (empty) return empty;
    return ES6CompletionKeywordsContributor.addExtendsImplements(null, parent);
  }

  private static void addVariantsToImport(
    @NotNull JSReferenceExpression referenceExpression,
    @NotNull Iterable defaultVariants,
    @NotNull CompletionResultSet resultSet
  ) {
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(referenceExpression);
    // A null dialect or one without IMPORT_DECLARATIONS gets no import suggestions.
    if (holder == null || !holder.hasFeature(JSLanguageFeature.IMPORT_DECLARATIONS)) {
      return;
    }

    JSExpression resolveQualifier = referenceExpression instanceof JSReferenceExpressionImpl
                                    ? ((JSReferenceExpressionImpl)referenceExpression).getResolveQualifier()
                                    : referenceExpression.getQualifier();
    // Only unqualified references get exported variants. The qualifier is chosen the same way as
    // in calcDefaultVariants.
    if (resolveQualifier != null) return;
    PsiElement parent = referenceExpression.getParent();

    if (!JSResolveUtil.isSelfReference(parent, referenceExpression)) {
      ES6ImportCompletionUtil.addExportedVariants(referenceExpression, defaultVariants, resultSet);
    }
  }


  /**
   * A LookupElementBuilder without its own insert handler gets the given one. withInsertHandler
   * returns a builder that is reassigned here. Other elements are added unchanged, and null is
   * ignored because it fails the instanceof test.
   */
  public static void addVariant(JSInsertHandler<?> insertHandler,
                                LookupElement object,
                                CompletionResultSet _result) {

    if (object instanceof LookupElementBuilder && ((LookupElementBuilder)object).getInsertHandler() == null) {
      object = ((LookupElementBuilder)object).withInsertHandler(insertHandler);
    }

    if (object != null) {
      _result.addElement(object);
    }
  }

}
