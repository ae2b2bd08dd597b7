/*
 * Attaches CSS class, id and selector references to quoted JavaScript string literals so that
 * names inside them can be resolved against stylesheets. Two providers are registered. The first
 * handles literals that JavaScriptReferenceContributor places in a CSS context and whose stripped
 * text passes isSimpleCss. The second handles literals passed to getElementsByClassName or
 * getElementById. Each provider strips the quotes, decides from the text and the enclosing call
 * whether a name is a class or an id, and builds MyCssClassOrIdReference objects whose ranges,
 * where given, are offsets into the literal's text with the quotes included.
 */
package com.intellij.javascript;

import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.css.resolve.CssClassOrIdReference;
import com.intellij.psi.css.impl.util.references.CssSimpleSelectorReference;
import com.intellij.psi.filters.ElementFilter;
import com.intellij.psi.filters.position.FilterPattern;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptCssReferenceContributor extends PsiReferenceContributor {

  @Override
  public void registerReferenceProviders(final PsiReferenceRegistrar registrar) {
    // The filter's checks short-circuit in order, so the CSS-context test and isSimpleCss only
    // ever see quoted literals.
    registrar.registerReferenceProvider(
      PlatformPatterns.psiElement(JSLiteralExpression.class).and(
        new FilterPattern(new ElementFilter() {
          public boolean isAcceptable(final Object element, final PsiElement context) {
            return ((JSLiteralExpression)element).isQuotedLiteral() &&
              JavaScriptReferenceContributor.isLiteralInCssContext((PsiElement)element, true) &&
              isSimpleCss(StringUtil.stripQuotesAroundValue(((PsiElement)element).getText()), true, true);
          }

          public boolean isClassAcceptable(final Class hintClass) {
            return true;
          }
        })
      ),
      new PsiReferenceProvider() {
        @Override
        @NotNull
        public PsiReference[] getReferencesByElement(@NotNull final PsiElement psiElement, @NotNull final ProcessingContext processingContext) {
          PsiReference[] references = PsiReference.EMPTY_ARRAY;

          final String text = psiElement.getText();
          final String str = StringUtil.stripQuotesAroundValue(text);
          // Scans with the outer contributor's skipChars, allowing no dots or sharps but allowing
          // delimiters; the result is where that scan stopped, equal to str.length() when it got
          // through the whole value.
          final int topLevelCall = JavaScriptReferenceContributor.skipChars(str, false, true);
          // When the whole value passed the scan, a call whose method name contains "Class" gives
          // one class reference per whitespace-separated word. Otherwise the whole literal becomes
          // a single id reference.
          if (topLevelCall == str.length()) {
            final JSReferenceExpression callExpr = JSUtils.getMethodNameIfInsideCall(psiElement.getParent());
            final String name = callExpr != null ? callExpr.getReferencedName():null;
            if (name != null && name.contains("Class")) {
              final List<PsiReference> listOfReferences = new ArrayList<PsiReference>();

              for(int pos = skipChars(str, 0, true); pos < str.length();) {
                final int endOfIdentifierPos = skipChars(str, pos, false);
                // If pos sits on whitespace, no name starts there. Leading whitespace is skipped
                // before the loop, so this does not happen.
                if (endOfIdentifierPos == pos) break;
                // Offsets are shifted by one for the opening quote stripped from str: for the
                // literal 'a bc', str is "a bc", and the names at 0..1 and 2..4 map to ranges 1..2
                // and 3..5 of the element text.
                listOfReferences.add(new MyCssClassOrIdReference(psiElement, false, new TextRange(pos + 1, endOfIdentifierPos + 1), false, false));
                // Stops when the name ran to the end; otherwise pos moves past the following
                // whitespace, and a trailing run of blanks ends the loop through the pos <
                // str.length() test.
                if (endOfIdentifierPos == str.length()) break;
                pos = skipChars(str, endOfIdentifierPos, true);
              }

              references = listOfReferences.isEmpty() ? PsiReference.EMPTY_ARRAY : listOfReferences.toArray(new PsiReference[listOfReferences.size()]);
            } else {
              references = new PsiReference[]{new MyCssClassOrIdReference(psiElement, true, null, false, false)};
            }

          } else if (topLevelCall == 0 && topLevelCall < str.length() && (str.charAt(topLevelCall) == '.' || str.charAt(topLevelCall) == '#')) {
            // A mark at position 0 means the value starts with '.' or '#': one reference covers
            // the whole literal, it is an id when the mark is '#', and both explicit-mark flags
            // are set.
            references = new PsiReference[] {new MyCssClassOrIdReference(psiElement, str.charAt(0) == '#', null, true, true)};
          } else if (topLevelCall < str.length() && (str.charAt(topLevelCall) == '.' || str.charAt(topLevelCall) == '#')) {

            // Here the scan stopped after a prefix, at a '.' or '#': the prefix becomes a selector
            // reference and the text after the mark a class or id reference. For 'div.foo', if the
            // scan stops at 3, the ranges are 1..4 for div and 5..8 for foo; both are offset by
            // the opening quote, and the second also skips the mark.
            final boolean id = str.charAt(topLevelCall) == '#';
            references = new PsiReference[] {
              new CssSimpleSelectorReference(psiElement, new TextRange(1, topLevelCall + 1), false),
              new MyCssClassOrIdReference(psiElement, id, new TextRange(topLevelCall + 1 + 1, str.length() + 1), true, false)
            };
          }

          // A value whose scan stops at any character other than '.' or '#' keeps the empty array.
          return references;
        }
      }
    );

    registrar.registerReferenceProvider(
      PlatformPatterns.psiElement(JSLiteralExpression.class).and(
        new FilterPattern(new ElementFilter() {
          public boolean isAcceptable(final Object element, final PsiElement context) {
            return isHtmlAttributeReference((PsiElement)element);
          }

          public boolean isClassAcceptable(final Class hintClass) {
            return true;
          }
        })
      ),
      new PsiReferenceProvider() {
        @Override
        @NotNull
        public PsiReference[] getReferencesByElement(@NotNull final PsiElement psiElement, @NotNull final ProcessingContext processingContext) {
          // callExpr is non-null here because the filter rejects literals for which no call
          // reference is found; only getElementById yields an id reference, while
          // getElementsByClassName yields a class reference.
          final JSReferenceExpression callExpr = JSUtils.getMethodNameIfInsideCall(psiElement.getParent());
          final boolean id = "getElementById".equals(callExpr.getReferencedName());
          final PsiReference[] references = {new MyCssClassOrIdReference(psiElement, id, null, false, false)};

          return references;
        }
      }
    );
  }

  /**
   * True when the outer contributor's skipChars, with the given flags, consumes the whole string;
   * an empty string passes if that scan returns 0.
   */
  private static boolean isSimpleCss(final String str, final boolean allowDotsOrSharps, final boolean allowDelims) {
    return JavaScriptReferenceContributor.skipChars(str, allowDotsOrSharps, allowDelims) == str.length();
  }

  // index of the first char at or after start whose whitespace-ness differs from whiteSpace
  private static int skipChars(final String text, final int start, final boolean whiteSpace) {
    // For "a  b" from 1 with whiteSpace true the result is 3; a start at or past the end is
    // returned unchanged.
    int result = start;
    while (result < text.length() && whiteSpace == Character.isWhitespace(text.charAt(result))) {
      result++;
    }
    return result;
  }

  /**
   * Accepts only quoted literals whose enclosing call, found from the parent, names
   * getElementsByClassName or getElementById; equals is called on the constants, so a null name
   * gives false.
   */
  private static boolean isHtmlAttributeReference(PsiElement psiElement) {
    if (psiElement instanceof JSLiteralExpression && ((JSLiteralExpression)psiElement).isQuotedLiteral()) {
        final JSReferenceExpression callExpr = JSUtils.getMethodNameIfInsideCall(psiElement.getParent());
        if (callExpr == null) return false;
        final String s = callExpr.getReferencedName();
        return "getElementsByClassName".equals(s) || "getElementById".equals(s);
    }

    return false;
  }

  /**
   * Class or id reference for JavaScript string values that always reports itself as an external
   * CSS reference; the providers above pass both mark flags as true for a value that starts with a
   * mark.
   */
  private static class MyCssClassOrIdReference extends CssClassOrIdReference {
    private final boolean myId;
    private boolean myHasExplicitIdMark;
    private boolean myHasExplicitClassMark;

    /**
     * range may be null, as in the whole-literal references built above, and is handed to the
     * superclass unchanged.
     */
    public MyCssClassOrIdReference(final PsiElement element, final boolean id, @Nullable final TextRange range, boolean hasExplicitIdMark, boolean hasExplicitClassMark) {
      super(element, range);
      myId = id;
      myHasExplicitIdMark = hasExplicitIdMark;
      myHasExplicitClassMark = hasExplicitClassMark;
    }

    protected boolean isId() {
      return myId;
    }

    protected boolean isExternalCssReference() {
      return true;
    }

    protected boolean hasExplicitIdMark() {
      return myHasExplicitIdMark;
    }

    protected boolean hasExplicitClassMark() {
      return myHasExplicitClassMark;
    }
  }
}
