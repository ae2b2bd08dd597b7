/*
 * Runs JavaScript code completion at the caret and forwards variants gathered from the remaining
 * contributors into one sorted result set. It exits early, without calling stopHere, when the
 * language at the caret is not a kind of JavaScript or the caret sits on a property or file
 * reference, so other contributors still handle those cases. Otherwise it trims the prefix to its
 * trailing identifier part and builds a result set ordered by template, start-match, priority and
 * prefix weighers. The prefix matcher, result set, smart-completion flag and used-class set live
 * in instance fields only while fillCompletionVariants runs, so code called during it can read
 * them through the getters. A finally block clears them, and one shared instance is reached
 * through getInstance.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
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
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.impl.JSPropertyReference;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocReference;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocReferenceSet;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Consumer;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSCompletionContributor extends CompletionContributor {

  /**
   * These four fields hold per-call state: they are set inside the try of fillCompletionVariants
   * and reset in its finally, so outside that call the getters return false or null.
   */
  private boolean myDoingSmartCodeCompleteAction;
  private PrefixMatcher myPrefixMatcher;
  private CompletionResultSet myCompletionResultSet;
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

  public void fillCompletionVariants(@NotNull final CompletionParameters parameters, @NotNull final CompletionResultSet result) {
    boolean insideJs;
    {
      final Language language = getElementLanguage(parameters);
      insideJs = language.isKindOf(JavascriptLanguage.INSTANCE);
    }
    
    // Returning here skips stopHere, so contributors for other languages keep working at this
    // position.
    if (!insideJs) return;
    PsiElement position = parameters.getPosition();

    // The reference is looked up at the caret offset, not at the position element, so it is
    // whatever reference covers the exact caret.
    PsiReference ref = position.getContainingFile().findReferenceAt(parameters.getOffset());
    if (ref instanceof JSPropertyReference || ref instanceof FileReference) {
      return; // don't show Javascript completion
    }

    try {
    myDoingSmartCodeCompleteAction = parameters.getCompletionType() == CompletionType.SMART;
    myAlreadyUsedClassesSet = null;
    PrefixMatcher prefixMatcher = result.getPrefixMatcher();
    String prefix = prefixMatcher.getPrefix();
    // i ends on the last non-identifier character of the prefix, e.g. "a.foo" gives i = 1 and a
    // CamelHumpMatcher on "foo"; an all-identifier prefix gives i = -1 and keeps the original
    // matcher. Inside string literals the scan is skipped and i stays at prefix.length() - 1. i is
    // reused for the JSDoc substring below.
    int i = prefix.length() - 1;
    if (ref == null || !(ref.getElement() instanceof JSLiteralExpression)) {
      while (i >= 0 && Character.isJavaIdentifierPart(prefix.charAt(i))) i--;
      if (i != -1) prefixMatcher = new CamelHumpMatcher(prefix.substring(i + 1));
    }
    myPrefixMatcher = prefixMatcher;
    // Weighers apply in order, and smaller weights sort first: live templates go last, then start
    // matches are preferred, then priority is negated so an item of priority 7 (-7) ranks above
    // one of priority 0 (-0), then real prefix matching breaks ties.
    myCompletionResultSet = result.withRelevanceSorter(CompletionSorter
                                .emptySorter()
                                .weigh(new DispreferLiveTemplates())
                                .weigh(new PreferStartMatching())
                                .weigh(new LookupElementWeigher("priority") {
                                  @NotNull
                                  public Double weigh(@NotNull LookupElement element) {
                                    Double res = element instanceof LookupItem ? -((LookupItem)element).getPriority() :
                                                 element instanceof PrioritizedLookupElement
                                                 ? -((PrioritizedLookupElement)element).getPriority()
                                                 : -0d;
                                    return res;
                                  }
                                })
                                .weigh(new RealPrefixMatchingWeigher()));
    // The sorted set is given the trimmed matcher, so variants are filtered against the identifier
    // part only.
    myCompletionResultSet = myCompletionResultSet.withPrefixMatcher(prefixMatcher);

    final JSInsertHandler insertHandler = new JSInsertHandler();

    CompletionService.getCompletionService().getVariantsFromContributors(parameters, this, new Consumer<CompletionResult>() {
      public void consume(final CompletionResult completionResult) {
        final LookupElement item = completionResult.getLookupElement();
        if (item instanceof LookupItem) {
          final LookupItem lookupItem = (LookupItem)item;

          // An existing insert handler from another contributor is kept; only items without one
          // get the JavaScript handler.
          if (lookupItem.getInsertHandler() == null) lookupItem.setInsertHandler(insertHandler);
        }
        // Each forwarded item keeps the prefix matcher of the contributor that produced it, not
        // the trimmed one built here.
        myCompletionResultSet.withPrefixMatcher(completionResult.getPrefixMatcher()).addElement(item);
      }
    });

    // In JSDoc comment text that is not already a JSDoc reference, a reference set is built over
    // the text up to i + 2, and its last reference is completed as a text reference; with i = -1
    // this is just the first character.
    if (position.getNode().getElementType() == JSDocTokenTypes.DOC_COMMENT_DATA && !(ref instanceof JSDocReference)) {

      final String text = position.getText();
      final PsiReference[] references = new JSDocReferenceSet(position, text.substring(0, i + 2), 0,
                                                       true).getReferences();
      final List<LookupElement> variants = JSTextReferenceCompletion.addVariants((JSTextReference)references[references.length - 1]);
      myCompletionResultSet.addAllElements(variants);
    }

    } finally {
    // Clearing in finally keeps stale state from leaking to the shared instance even when a
    // contributor throws; stopHere below is then skipped.
    myPrefixMatcher = null;
    myAlreadyUsedClassesSet = null;
    myDoingSmartCodeCompleteAction = false;
    myCompletionResultSet = null;
    }

    result.stopHere();
  }

  /**
   * Meant to be called while fillCompletionVariants runs; the value is discarded in its finally
   * block.
   */
  public void setAlreadyUsedClassesSet(final Set<String> alreadyUsedClassesSet) {
    myAlreadyUsedClassesSet = alreadyUsedClassesSet;
  }

  public Set<String> getAlreadyUsedClassesSet() {
    return myAlreadyUsedClassesSet; // may be null in code completion case
  }

  /**
   * Reads the language at the caret offset under a read action, so JavaScript embedded in another
   * file type still counts as JavaScript.
   */
  private static Language getElementLanguage(final CompletionParameters parameters) {
    final AccessToken token = ReadAction.start();
    try {
      return PsiUtilCore.getLanguageAtOffset(parameters.getPosition().getContainingFile(), parameters.getOffset());
    } finally {
      token.finish();
    }
  }

  /**
   * Holder idiom: the lookup runs on the first getInstance call, and class initialization makes it
   * happen once. The first JSCompletionContributor registered for JavaScript is taken. The assert
   * only fires with assertions enabled; otherwise the instance may be null.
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
