/*
 * Runs the LESS completion contributor on a mixin name, followed by sibling leaves of chosen
 * element types, and reports whether selector completion ran. The sign is the lookup advertisement
 * it adds; completion elements are ignored. Leaf gives just enough PSI (text, type, next sibling
 * and parent) for the contributor to walk from the caret to the invocation and on to what follows
 * it.
 */
package org.jetbrains.plugins.less.completion.provider;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ProcessingContext;
import org.jetbrains.plugins.less.psi.LESSMixinInvocation;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Plain selectors are offered after a mixin call only at a block's end, before non-CSS text, or at the end of the file. */
class LessMixinCompletionProviderTest {
  /**
   * CSS_SEMICOLON belongs to the CSS language; HTML_TEXT has no language, so it acts as text that
   * is not CSS.
   */
  private static final IElementType CSS_SEMICOLON = new IElementType("CSS_SEMICOLON", CSSLanguage.INSTANCE);
  private static final IElementType HTML_TEXT = new IElementType("HTML_TEXT", null);

  /**
   * next and parent are mutable so the chain and the link to the invocation can be wired after the
   * leaves are built.
   */
  private static class Leaf implements PsiElement {
    final String text;
    final IElementType type;
    PsiElement next;
    PsiElement parent;

    Leaf(String text, IElementType type) { this.text = text; this.type = type; }

    @Override public String getText() { return text; }
    @Override public PsiElement getNextSibling() { return next; }
    @Override public PsiElement getParent() { return parent; }
    /**
     * The node answers only its element type, which is what decides how the following leaves are
     * judged.
     */
    @Override public ASTNode getNode() { return () -> type; }
  }

  /** Whether the selector completion ran: it advertises a second invocation. */
  private static boolean offersSelectors(IElementType... following) {
    // The caret leaf; its parent is set to the invocation once that exists.
    Leaf position = new Leaf("m", null);
    LESSMixinInvocation invocation = new LESSMixinInvocation() {
      // Holds the first following sibling: a whitespace leaf, or null when no types are given,
      // which reads as the end of the file.
      Leaf first;
      {
        // Each given type becomes a whitespace leaf followed by a leaf of that type, chained in
        // order. For (CSS_RBRACE) the invocation is followed by " " and then "}".
        Leaf previous = null;
        for (IElementType type : following) {
          Leaf space = new Leaf(" ", null);
          Leaf leaf = new Leaf("x", type);
          space.next = leaf;
          if (previous == null) first = space; else previous.next = space;
          previous = leaf;
        }
      }
      @Override public String getName() { return "m"; }
      @Override public String getNamespace() { return ""; }
      @Override public String getFullName() { return "m"; }
      @Override public String getPrefix() { return "."; }
      @Override public PsiElement getFullNameIdentifier() { return position; }
      @Override public PsiElement getNextSibling() { return first; }
    };
    // Without this link the contributor could not climb from the caret to the mixin invocation.
    position.parent = invocation;
    StylesheetFile file = new StylesheetFile() { };
    List<String> ads = new ArrayList<>();
    // through the contributor the descriptor registers for LESS
    com.intellij.codeInsight.completion.CompletionContributor.EP
      .findExtensionOrFail(org.jetbrains.plugins.less.completion.LessCompletionContributor.class)
      .fillCompletionVariants(new CompletionParameters(position, file, 1),
                                                               new CompletionResultSet() {
                                                                 // Offered elements are dropped; only an
                                                                 // advertisement shows that the selector completion
                                                                 // ran.
                                                                 @Override public void addElement(LookupElement element) { }
                                                                 @Override public void addLookupAdvertisement(String text) { ads.add(text); }
                                                               });
    return !ads.isEmpty();
  }

  @Test
  void selectorsFollowOnlyAtBlockEndNonCssOrFileEnd() {
    // Nothing after the call, a closing brace, or non-CSS text allows selectors; a semicolon does
    // not.
    assertTrue(offersSelectors());
    assertTrue(offersSelectors(CssElementTypes.CSS_RBRACE));
    assertTrue(offersSelectors(HTML_TEXT));
    assertFalse(offersSelectors(CSS_SEMICOLON));
  }
}
