/*
 * Rewrites quotes in JavaScript code injected into a host whose text starts with a quote, so the
 * code can sit inside that host's quotes. The constructor reads the host's first character once.
 * fixQuotes collects a range marker for every literal under an element. Then, one literal at a
 * time, it turns host-quote characters into entities, and when a literal is delimited by the host
 * quote it escapes the other quote and swaps the delimiters. The one-argument fixQuotes works on a
 * fresh document holding only the element's text.
 */
package com.intellij.lang.javascript.refactoring.inline;

import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import gnu.trove.THashSet;

import java.util.Set;

class InjectionQuoteHandler {
  private final boolean inDoubleQuotedContext;
  private final boolean inQuotedContext;
  private final Set<RangeMarker> literalExpressionsToFix;

  InjectionQuoteHandler(final PsiElement context) {
    // A non-null context means the file is injected; its text decides which quote the host uses.
    final PsiElement injectionPlace = context.getContainingFile().getContext();
    if (injectionPlace != null) {
      final String injectionText = injectionPlace.getText();
      inDoubleQuotedContext = StringUtil.startsWith(injectionText, "\"");
      inQuotedContext = StringUtil.startsWith(injectionText, "\'");

      // The set exists only in a quoted context; null makes fixQuotes do nothing.
      literalExpressionsToFix = inDoubleQuotedContext || inQuotedContext ?
                                new THashSet<RangeMarker>() :
                                null;
    }
    else {
      inDoubleQuotedContext = inQuotedContext = false;
      literalExpressionsToFix = null;
    }
  }

  Document fixQuotes(final PsiElement element) {
    final Document document = new DocumentImpl(element.getText());
    // Negating the element's start offset maps its PSI ranges to document offsets from zero: a
    // literal at 120 in an element starting at 100 lands at 20.
    fixQuotes(element, -element.getTextRange().getStartOffset(), document);
    return document;
  }

  void fixQuotes(final PsiElement element, final int offset, final Document document) {
    if (literalExpressionsToFix != null) {
      element.accept(new JSRecursiveElementVisitor() {
        @Override
        public void visitJSLiteralExpression(JSLiteralExpression node) {
          if (literalExpressionsToFix != null) {
            literalExpressionsToFix.add(rangeMarker(node, document, offset));
          }
          super.visitJSLiteralExpression(node);
        }
      });

      // With a " host, inner " becomes &quot; and literals switch to ' bounds. With a ' host, '
      // becomes &apos; and bounds switch to ".
      final char outerBound = inDoubleQuotedContext ? '\"' : '\'';
      final String outerBoundReplacement = inDoubleQuotedContext ? "&quot;" : "&apos;";
      final char newBound = inDoubleQuotedContext ? '\'' : '\"';

      for (RangeMarker marker : literalExpressionsToFix) {
        // endStart is the closing delimiter's index and startEnd the first index inside, so the
        // loop covers only the literal's body.
        int endStart = marker.getEndOffset() - 1;
        int startEnd = marker.getStartOffset() + 1;

        CharSequence sequence = document.getCharsSequence();
        boolean escaped = false;
        char literalStart = sequence.charAt(startEnd - 1);
        // With a double-quoted host, "it's" has host-quote bounds, so the ' is escaped and the
        // bounds swap, giving 'it\'s'; 'say "hi"' keeps its bounds and becomes 'say
        // &quot;hi&quot;'.
        final boolean changeLiteralBounds = literalStart == outerBound;

        for (int i = startEnd; i < endStart; i++) {
          // Re-read on every pass so the indices match the text after earlier replacements.
          sequence = document.getCharsSequence();
          char ch = sequence.charAt(i);
          if (escaped) {
            if (ch == outerBound) {
              // The backslash goes too, so two chars become six and i and endStart move by 4. E.g.
              // a\"b becomes a&quot;b.
              document.replaceString(i - 1, i + 1, outerBoundReplacement);

              i += (outerBoundReplacement.length() - 2);
              endStart += (outerBoundReplacement.length() - 2);
            }
            escaped = false;
          }
          else if (ch == '\\' && !escaped) {
            escaped = true;
          }
          else if (!escaped) {
            if (ch == outerBound) {
              document.replaceString(i, i + 1, outerBoundReplacement);

              // Skips the five extra characters of the entity; endStart moves by the same amount
              // so the closing delimiter is still found.
              i += (outerBoundReplacement.length() - 1);
              endStart += (outerBoundReplacement.length() - 1);
            }
            else if (ch == newBound && changeLiteralBounds) {
              // The backslash goes in before the quote; i++ moves onto the quote, and the loop
              // step then passes it.
              document.insertString(i, "\\");
              i++;
              endStart++;
            }
          }
        }

        if (changeLiteralBounds) {
          // The opening swap replaces one char with one, so endStart, already moved by every
          // insertion, still marks the closing delimiter.
          document.replaceString(marker.getStartOffset(), startEnd, Character.toString(newBound));
          document.replaceString(endStart, marker.getEndOffset(), Character.toString(newBound));
        }
      }
    }
  }

  /**
   * True only when the host text begins with a double or single quote.
   */
  public boolean hasSomethingToDo() {
    return inDoubleQuotedContext || inQuotedContext;
  }

  static RangeMarker rangeMarker(final PsiElement node, final Document document, final int funOffset) {
    // Shifts the PSI range by funOffset into document coordinates before making the marker.
    return document.createRangeMarker(node.getTextRange().shiftRight(funOffset));
  }
}
