/*
 * Runs CssSelectorSuffixCompletionProvider for class names at a position in an empty stylesheet.
 * It records what the provider adds to a CompletionResultSet that keeps both elements and
 * advertisement texts. With nothing indexed no items appear; the first invocation adds one
 * advertisement inviting another invocation, and the second adds none. A second test runs the CSS
 * selector-suffix contributor found through the extension point and expects the provider to run
 * only when the position's parent is a class selector.
 */
package com.intellij.psi.css.impl.util.completion.provider;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.util.ProcessingContext;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The first invocation searches the stylesheet and its imports and advertises a second one; the second searches everywhere. */
class CssSelectorSuffixCompletionProviderTest {
  /**
   * Builds a position whose containing file is the stylesheet and returns the advertisements added
   * for the given invocation count; the items list serves only the emptiness check.
   */
  private static List<String> advertisements(int invocationCount) {
    StylesheetFile file = new StylesheetFile() { };
    PsiElement position = new PsiElement() {
      @Override
      public StylesheetFile getContainingFile() {
        return file;
      }
    };
    List<String> ads = new ArrayList<>();
    List<LookupElement> items = new ArrayList<>();
    CompletionResultSet result = new CompletionResultSet() {
      @Override
      public void addElement(LookupElement element) {
        items.add(element);
      }

      @Override
      public void addLookupAdvertisement(String text) {
        ads.add(text);
      }
    };
    new CssSelectorSuffixCompletionProvider(CssSelectorSuffixType.CLASS)
      .addCompletions(new CompletionParameters(position, file, invocationCount), new ProcessingContext(), result);
    assertTrue(items.isEmpty(), "no stylesheets are indexed");
    return ads;
  }

  @Test
  void secondInvocationWidensTheSearch() {
    List<String> first = advertisements(1);
    assertEquals(1, first.size());
    assertTrue(first.get(0).endsWith("again for selectors from all stylesheets"));
    assertTrue(advertisements(2).isEmpty());
  }

  @Test
  void theCssContributorRunsTheProviderOfTheSelectorKindAtHand() {
    com.intellij.codeInsight.completion.CompletionContributor contributor = com.intellij.codeInsight.completion.CompletionContributor.EP
      .findExtensionOrFail(com.intellij.psi.css.impl.util.completion.CssSelectorSuffixCompletionContributor.class);
    StylesheetFile file = new StylesheetFile() { };
    // Shared by both calls below, so a size still at 1 after the second call means that call added
    // nothing.
    List<String> ads = new ArrayList<>();
    CompletionResultSet result = new CompletionResultSet() {
      @Override
      public void addElement(LookupElement element) {
      }

      @Override
      public void addLookupAdvertisement(String text) {
        ads.add(text);
      }
    };
    com.intellij.psi.css.CssClass selector = new com.intellij.psi.css.CssClass() {
      @Override
      public CssSelectorSuffixType getType() {
        return CssSelectorSuffixType.CLASS;
      }

      @Override
      public String getName() {
        return "button";
      }
    };
    PsiElement inClass = new PsiElement() {
      @Override
      public PsiElement getParent() {
        return selector;
      }

      @Override
      public StylesheetFile getContainingFile() {
        return file;
      }
    };
    contributor.fillCompletionVariants(new CompletionParameters(inClass, file, 1), result);
    assertEquals(1, ads.size(), "one provider, the class names', ran");
    // Unlike inClass, this position does not override getParent.
    PsiElement elsewhere = new PsiElement() {
      @Override
      public StylesheetFile getContainingFile() {
        return file;
      }
    };
    contributor.fillCompletionVariants(new CompletionParameters(elsewhere, file, 1), result);
    assertEquals(1, ads.size());
  }
}
