/*
 * Escapes or unescapes JavaScript string text on copy and paste when the editor's
 * escape-pasted-text option is on. On copy, if the one selection lies wholly inside a single
 * quoted literal, the copied text is unescaped. On paste, if the selection sits inside such a
 * literal, the text is escaped for the destination: template rules, CoffeeScript rules, or
 * per-line quote escaping joined by a concatenation or continuation tail. When raw copied text is
 * present, that text is escaped instead. Both directions locate the literal through
 * getSingleElementFromSelectionOrNull, which for template strings also requires the range to fall
 * within a string part.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.editorActions.CopyPastePreProcessor;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.editor.JSEditorOptions;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RawText;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.LineTokenizer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStringLiteralCopyPasteProcessor implements CopyPastePreProcessor {
  @Nullable
  @Override
  public String preprocessOnCopy(PsiFile file, int[] startOffsets, int[] endOffsets, String text) {
    if (!JSEditorOptions.getInstance().ESCAPE_PASTED_TEXT) return null;
    // Returning null leaves the copied text unchanged, which is what happens for non-physical
    // files and for multi-caret copies.
    if (!file.isPhysical() || startOffsets.length > 1 || endOffsets.length > 1) return null;

    final int selectionStart = startOffsets[0];
    final int selectionEnd = endOffsets[0];

    JSLiteralExpression literalExpression = getSingleElementFromSelectionOrNull(file, selectionStart, selectionEnd);

    if (literalExpression == null) return null;

    return JSStringUtil.unescapeSimpleStringChars(text);
  }

  @NotNull
  @Override
  public String preprocessOnPaste(Project project, PsiFile file, Editor editor, String text, RawText rawText) {
    if (!JSEditorOptions.getInstance().ESCAPE_PASTED_TEXT) return text;
    if (!file.isPhysical()) return text;

    final SelectionModel selectionModel = editor.getSelectionModel();
    final int selectionStart = selectionModel.getSelectionStart();
    final int selectionEnd = selectionModel.getSelectionEnd();

    JSLiteralExpression literalExpression = getSingleElementFromSelectionOrNull(file, selectionStart, selectionEnd);
    // A selection that starts exactly at the literal's text offset is pasted without escaping,
    // just like a selection outside any literal.
    if (literalExpression == null || literalExpression.getTextOffset() == selectionStart) {
      return text;
    }

    return getPastedText(text, literalExpression, rawText);
  }

  @NotNull
  private static String getPastedText(final String text, @NotNull JSLiteralExpression literalExpression,
                                      @Nullable RawText rawText) {
    final String destLiteralText = literalExpression.getText();

    final boolean destTemplateExpression = literalExpression instanceof JSStringTemplateExpression;
    // A backslash-newline already in the literal marks it as a continued multi-line string, and
    // pasted lines are then joined the same way.
    final boolean destQuotedSlash = !destTemplateExpression && destLiteralText.contains("\\\n");

    // Newlines may stay unescaped in templates, in CoffeeScript, in continued strings, or when the
    // raw copied text itself contains a backslash-newline.
    final boolean destAllowsForNewLines = destTemplateExpression ||
                                          isCoffeeScript(literalExpression) ||
                                          destQuotedSlash ||
                                          (rawText != null && rawText.rawText != null && StringUtil.contains(rawText.rawText, "\\\n"));

    // The first character of the literal's text is taken as its quote, e.g. ' for 'abc' or ` for a
    // template.
    final char c = destLiteralText.charAt(0);
    // pasted text that already forms a valid concatenation of literals is kept as is
    if (StringUtil.containsChar(text, c) && !destTemplateExpression) {
      // Example: pasting a' + 'b into 'xy' wraps it as 'a' + 'b', which parses as a concatenation,
      // so the text goes in unchanged. For continued strings a trailing backslash is trimmed first
      // so it does not escape the added closing quote.
      final String newText = c + (destQuotedSlash ? StringUtil.trimEnd(text, "\\") : text) + c;
      if (isValidStringConcatenation(literalExpression, newText)) {
        return text;
      }
    }

    // With raw text, only the quote and, where needed, newlines are escaped. Backslash sequences
    // already in the raw text are kept.
    if (rawText != null && rawText.rawText != null) {
      if (destTemplateExpression) {
        return JSStringUtil.escapeTemplateStringChars(rawText.rawText, false, false, literalExpression);
      }

      return escapeQuote(rawText.rawText, c, !destAllowsForNewLines);
    }

    if (destTemplateExpression) {
      return JSStringUtil.escapeTemplateStringChars(text, true, true, literalExpression);
    }
    // CoffeeScript text is escaped in one pass without being split into lines.
    if (isCoffeeScript((literalExpression))) {
      StringBuilder buffer = new StringBuilder();
      JSStringUtil.escapeSimpleStringChars(text, c, false, true, false, buffer);
      return buffer.toString();
    }

    // Each line is escaped on its own, and tail is placed between lines. With quote ' and the sign
    // at line end, "a\nb" becomes a\n'+, a line break, then 'b, so the literal is closed and
    // concatenated.
    final StringBuilder buffer = new StringBuilder(text.length());
    final String tail = destQuotedSlash ? "\\\n" : getTail(c, literalExpression);
    // Separators are dropped and a trailing empty line is skipped, so a final newline would
    // vanish; it is restored below as an escaped \n.
    final String[] lines = LineTokenizer.tokenize(text.toCharArray(), false, true);
    for (int i = 0; i < lines.length; i++) {
      final String line = lines[i];
      JSStringUtil.escapeSimpleStringChars(line, c, !destAllowsForNewLines, true, false, buffer);
      if (i != lines.length - 1) {
        buffer.append(tail);
      }
    }
    if (text.endsWith("\n")) {
      buffer.append("\\n");
    }
    return buffer.toString();
  }

  @Nullable
  private static JSLiteralExpression getSingleElementFromSelectionOrNull(@NotNull PsiFile file, int selectionStart, int selectionEnd) {
    // findElementAt at selectionEnd looks at the character just after the selection. Both ends
    // must resolve to the same literal, and a null at either end gives null unless both are null,
    // which containedInStringRange then rejects.
    final JSLiteralExpression literalBegin = PsiTreeUtil.getParentOfType(file.findElementAt(selectionStart), JSLiteralExpression.class);
    final JSLiteralExpression literalEnd = PsiTreeUtil.getParentOfType(file.findElementAt(selectionEnd), JSLiteralExpression.class);
    return literalBegin == literalEnd && containedInStringRange(literalBegin, new TextRange(selectionStart, selectionEnd))
           ? literalBegin
           : null;
  }

  private static boolean containedInStringRange(@Nullable JSLiteralExpression literal, TextRange range) {
    // Literals that are not quoted, or that do not fully contain the range, never qualify.
    if (literal == null || !literal.isQuotedLiteral()) return false;
    if (!literal.getTextRange().contains(range)) return false;
    if (literal instanceof JSStringTemplateExpression) {
      return isInStringRange((JSStringTemplateExpression)literal, range);
    }
    return true;
  }

  private static boolean isValidStringConcatenation(@NotNull PsiElement place, @NotNull String text) {
    PsiFile file;
    try {
      // Any failure while building the file is treated as not being a concatenation.
      file = JSChangeUtil.createJSFileFromText(place.getProject(), text, DialectDetector.languageDialectOfElement(place));
    }
    catch (Exception e) {
      return false;
    }

    final PsiElement firstChild = ArrayUtil.getFirstElement(file.getChildren());
    if (firstChild instanceof JSExpressionStatement) {
      final JSExpression expression = ((JSExpressionStatement)firstChild).getExpression();
      if (expression instanceof JSBinaryExpression &&
          JSTokenTypes.PLUS == ((JSBinaryExpression)expression).getOperationSign()) {
        TextRange range = expression.getTextRange();
        // The + expression must span the whole parsed text, and its leftmost and rightmost leaf
        // tokens must belong to literals. Trailing code or a non-literal operand at either end
        // therefore fails the check.
        if (range.getStartOffset() == 0 &&
            range.getEndOffset() == file.getTextLength() &&
            PsiTreeUtil.getDeepestFirst(expression).getParent() instanceof JSLiteralExpression &&
            PsiTreeUtil.getDeepestLast(expression).getParent() instanceof JSLiteralExpression) {
          return true;
        }
      }
    }

    return false;
  }

  // closes the current literal at a line break and continues it with a concatenated one
  @NotNull
  private static String getTail(char quote, @NotNull PsiElement place) {
    final CommonCodeStyleSettings settings = CodeStyle.getLanguageSettings(place.getContainingFile(), place.getLanguage());
    // For quote ' with the sign on the next line this yields \n', a line break, then +'; otherwise
    // it yields \n'+, a line break, then '.
    return "\\n" + quote + (settings.BINARY_OPERATION_SIGN_ON_NEXT_LINE ? "\n+" : "+\n") + quote;
  }

  private static boolean isCoffeeScript(JSLiteralExpression expression) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(expression);
    return holder != null && holder.isCoffeeScript;
  }

  public static boolean isInStringRange(@NotNull JSStringTemplateExpression templateExpression, int offset) {
    // A caret offset is checked as a zero-length range, so it counts when it lies inside or on the
    // boundary of a string part.
    return isInStringRange(templateExpression, TextRange.from(offset, 0));
  }

  public static boolean isInStringRange(@NotNull JSStringTemplateExpression templateExpression, @NotNull TextRange range) {
    // The template's string ranges are relative to its own start, so the document range is shifted
    // into that space before comparing.
    range = range.shiftLeft(templateExpression.getTextRange().getStartOffset());

    for (TextRange stringRange : templateExpression.getStringRangesWithEmpty()) {
      if (stringRange.contains(range)) return true;
    }
    return false;
  }

  private static String escapeQuote(String text, final char quote, final boolean escapeNewLines) {
    final StringBuilder result = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);

      if (escapeNewLines && c == '\n') {
        result.append('\\').append('n');
      }
      else {
        // A quote preceded by a backslash is taken as already escaped. With quote ', it's becomes
        // it\'s, while it\'s stays as is.
        if (c == quote && (i == 0 || text.charAt(i - 1) != '\\')) {
          result.append('\\').append(quote);
        }
        else {
          result.append(c);
        }
      }
    }
    return result.toString();
  }
}
