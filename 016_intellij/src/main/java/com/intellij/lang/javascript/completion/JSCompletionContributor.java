/*
 * Completes JavaScript by first passing the results of the later contributors through this one,
 * then adding its own reference and JSDoc variants, and finally stopping any contributor after it
 * from adding more. The state of one fillCompletionVariants call is kept in instance fields: the
 * smart-mode flag, the narrowed prefix matcher, the sorted result set and the used-class set.
 * Getters expose this state, and it is cleared when the call ends. Since getInstance hands out one
 * shared instance, these fields hold meaningful values only while a call is running.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.TailType;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionData;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionService;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.completion.impl.DispreferLiveTemplates;
import com.intellij.codeInsight.completion.impl.PreferStartMatching;
import com.intellij.codeInsight.completion.impl.RealPrefixMatchingWeigher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.impl.JSPropertyReference;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocReference;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocReferenceSet;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Consumer;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSCompletionContributor extends CompletionContributor {
  private boolean myDoingSmartCodeCompleteAction;
  private PrefixMatcher myPrefixMatcher;
  private CompletionResultSet myCompletionResultSet;
  /**
   * Null outside a fill call, since it is reset at both the start and the end of one; in between,
   * only setAlreadyUsedClassesSet assigns it.
   */
  private Set<String> myAlreadyUsedClassesSet;

  public boolean isDoingSmartCodeCompleteAction() {
    return myDoingSmartCodeCompleteAction;
  }

  public PrefixMatcher getPrefixMatcher() {
    return myPrefixMatcher;
  }

  public CompletionResultSet getCompletionResultSet() {
    return myCompletionResultSet;
  }

  public void fillCompletionVariants(@NotNull CompletionParameters completionParameters, @NotNull CompletionResultSet _result) {

    // The language is taken at the caret offset, not from the whole file, so JavaScript embedded
    // in another language's file also passes; any dialect whose language isKindOf JavaScript
    // passes too.
    final boolean insideJs = getElementLanguage(completionParameters).isKindOf(JavascriptLanguage.INSTANCE);
    if (!insideJs) return;

    PsiElement position = completionParameters.getPosition();
    final PsiFile containingFile = position.getContainingFile();
    PsiReference ref = containingFile.findReferenceAt(completionParameters.getOffset());

    // Returning here also skips stopHere at the end, so for property and file references the other
    // contributors keep the result set to themselves.
    if (ref instanceof JSPropertyReference || ref instanceof FileReference) return;

    myDoingSmartCodeCompleteAction =
      completionParameters.getCompletionType() == CompletionType.SMART;
    myAlreadyUsedClassesSet = null;

    PrefixMatcher matcher = _result.getPrefixMatcher();
    String prefix = matcher.getPrefix();
    // The scan walks back from the last character and ends on the last non-identifier character,
    // or on -1 if every character is an identifier part.
    int indexOfLastNonIdentifierChar = prefix.length() - 1;
    PrefixMatcher potentiallyUsePrefixMatcher = matcher;

    // outside literals, match only the identifier tail of the prefix
    if (ref == null || !(ref.getElement() instanceof JSLiteralExpression)) {
      while (indexOfLastNonIdentifierChar >= 0 && Character.isJavaIdentifierPart(prefix.charAt(indexOfLastNonIdentifierChar))) {
        --indexOfLastNonIdentifierChar;
      }

      // For example, the prefix "a.fo" stops the scan at index 1 (the '.'), so matching uses "fo".
      // The prefix "foo" or an empty prefix gives -1, and the original matcher is kept.
      if (indexOfLastNonIdentifierChar != -1) {
        potentiallyUsePrefixMatcher = new CamelHumpMatcher(prefix.substring(indexOfLastNonIdentifierChar + 1));
      }
    }
    myPrefixMatcher = potentiallyUsePrefixMatcher;
    // Weighers apply in the order they are chained, so the later ones only break ties left by the
    // earlier ones.
    myCompletionResultSet = _result.withRelevanceSorter(
      CompletionSorter.emptySorter()
      .weigh(new DispreferLiveTemplates())
      .weigh(new PreferStartMatching())
      .weigh(new RealPrefixMatchingWeigher())
      .weigh(new LookupElementWeigher("priority") {
        @NotNull
        public Double weigh(@NotNull LookupElement element) {
          // The priority comes from a LookupItem, else from a PrioritizedLookupElement, else 0. It
          // is negated so that a larger priority gives a smaller weight; for example, priority 5
          // weighs -5.0.
          return -(element instanceof LookupItem
              ? ((LookupItem)element).getPriority()
              :
              element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement)element).getPriority() : 0);
        }
      })
    );
    // The sorter is attached first so that the result set with the narrowed matcher keeps that
    // ordering.
    myCompletionResultSet = myCompletionResultSet.withPrefixMatcher(potentiallyUsePrefixMatcher);

    final JSInsertHandler insertHandler = new JSInsertHandler();

    // Passing this runs the contributors registered after this one. Each of their results is
    // re-added with its own prefix matcher, and a LookupItem without an insert handler gets the
    // shared JSInsertHandler.
    CompletionService.getCompletionService().getVariantsFromContributors(
      completionParameters,
      this,
      new Consumer<CompletionResult>() {
        public void consume(CompletionResult completionResult) {
        // add variants
        LookupElement item = completionResult.getLookupElement();

        if (item instanceof LookupItem) {
          LookupItem i = (LookupItem)item;
          if (i.getInsertHandler() == null) i.setInsertHandler(insertHandler);
        }

          myCompletionResultSet.withPrefixMatcher(completionResult.getPrefixMatcher() ).addElement(item);
       }
      });

    if (ref instanceof JSReferenceExpression) addReferenceVariants((JSReferenceExpression)ref, containingFile, insertHandler);

    // Inside JSDoc comment text that is not already a JSDoc reference, a reference set is built
    // over the first indexOfLastNonIdentifierChar + 2 characters of the token text. Only its last
    // reference is completed.
    if (position.getNode().getElementType() == JSDocTokenTypes.DOC_COMMENT_DATA) {
      if (!(ref instanceof JSDocReference)) {
        String text = position.getText();
        final PsiReference[] references = new JSDocReferenceSet(position, text.substring(0, indexOfLastNonIdentifierChar + 2), 0, true).getReferences();
        List<LookupElement> variants = JSTextReferenceCompletion.addVariants((JSTextReference)references[references.length - 1]);
        myCompletionResultSet.addAllElements(variants);
      }
    }
    // Clearing the per-call state stops getters from returning values left over from a finished
    // completion.
    myPrefixMatcher = null;
    myAlreadyUsedClassesSet = null;
    myDoingSmartCodeCompleteAction = false;
    myCompletionResultSet = null;

    // The later contributors' results were already added through getVariantsFromContributors, so
    // stopping here keeps them from being added a second time.
    _result.stopHere();
  }

  private void addReferenceVariants(@NotNull final JSReferenceExpression referenceExpression,
                                          final PsiFile containingFile,
                                          final JSInsertHandler insertHandler) {
    // This flag only selects how calcDefaultVariants computes the default variants.
    boolean isEcma = containingFile.getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4;

    final Collection smartVariants = JSSmartCompletionVariantsHandler.getSmartVariants(referenceExpression);

    // During smart completion, when smart variants exist, only they are offered. Otherwise the
    // default variants are offered, together with the smart variants if any were found.
    if (smartVariants != null && myDoingSmartCodeCompleteAction) {
      addVariants(smartVariants, Collections.emptyList(), insertHandler);
    } else {
      final Collection variants = JSReferenceCompletionUtil.calcDefaultVariants(referenceExpression, containingFile, isEcma);

      addVariants(smartVariants != null ? smartVariants : Collections.emptyList(), variants, insertHandler);
    }
  }

  /**
   * Smart variants are added first and their lookup strings recorded. A default variant whose
   * lookup string matches one of them is skipped, so the smart entry wins. Duplicates among the
   * default variants themselves are not filtered here.
   */
  private void addVariants(@NotNull Collection smartVariants,
                           @NotNull Collection variants,
                           JSInsertHandler insertHandler) {
    final Set<String> smartVariantsLookups = new THashSet<String>(smartVariants.size());
    for (Object _variant : smartVariants) {
      final LookupElement lookupElement = CompletionData.objectToLookupItem(_variant);
      smartVariantsLookups.add(lookupElement.getLookupString());

      addVariant(insertHandler, lookupElement);
    }

    for (Object _variant : variants) {
      final LookupElement lookupElement = CompletionData.objectToLookupItem(_variant);
      if (smartVariantsLookups.contains(lookupElement.getLookupString())) continue;

      addVariant(insertHandler, lookupElement);
    }
  }

  private void addVariant(final JSInsertHandler insertHandler, final LookupElement lookupElement) {
    if (lookupElement instanceof LookupItem) {
      LookupItem item = (LookupItem)lookupElement;

      // The tail type is set only together with the handler, so an item that already has its own
      // insert handler keeps its tail type.
      if (item.getInsertHandler() == null)  {
        item.setInsertHandler(insertHandler);
        item.setTailType(TailType.UNKNOWN);
      }
    }

    // Items are filtered by the narrowed matcher, so after "a." a variant must match only the text
    // typed after the dot.
    if (lookupElement != null && myPrefixMatcher.prefixMatches(lookupElement)) {
      myCompletionResultSet.addElement(lookupElement);
    }
  }

  public void setAlreadyUsedClassesSet(final Set<String> alreadyUsedClassesSet) {
    myAlreadyUsedClassesSet = alreadyUsedClassesSet;
  }

  public Set<String> getAlreadyUsedClassesSet() {
    return myAlreadyUsedClassesSet;
  }

  private static Language getElementLanguage(final CompletionParameters completionParameters) {
    // The PSI is read under a read action, and the finally block releases the token even if the
    // language lookup throws.
    final AccessToken token = ReadAction.start();
    try {
      return PsiUtilCore.getLanguageAtOffset(
          completionParameters.getPosition().getContainingFile(), completionParameters.getOffset()
      );
    } finally {
      token.finish();
    }
  }

  /**
   * The holder loads on the first getInstance call and picks the first JSCompletionContributor
   * registered for JavaScript. If there is none, the assert fails; with assertions disabled,
   * getInstance returns null.
   */
  private static class JSCompletionContributorHolder {
    private static final JSCompletionContributor ourInstance;

    static {
      JSCompletionContributor instance = null;

      for (CompletionContributor c : CompletionContributor.forLanguage(JavascriptLanguage.INSTANCE)) {
        if (c instanceof JSCompletionContributor) {
          instance = (JSCompletionContributor)c;
          break;
        }
      }

      assert instance != null;
      ourInstance = instance;
    }
  }

  public static JSCompletionContributor getInstance() {
    return JSCompletionContributorHolder.ourInstance;
  }
}
