package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptHighlightingLexer;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.psi.util.JSDirectiveCommentLexer;
import com.intellij.lexer.Lexer;
import com.intellij.psi.impl.cache.impl.BaseFilterLexer;
import com.intellij.psi.impl.cache.impl.BaseFilterLexerUtil;
import com.intellij.psi.impl.cache.impl.IdAndToDoScannerBasedOnFilterLexer;
import com.intellij.psi.impl.cache.impl.OccurrenceConsumer;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.indexing.FileContent;

import org.jetbrains.annotations.NotNull;

public class JSIdAndTodoScanner implements IdAndToDoScannerBasedOnFilterLexer {
  @NotNull
  private final DialectOptionHolder myDialectOptionHolder;

  private JSIdAndTodoScanner(@NotNull DialectOptionHolder dialectOptionHolder) {
    myDialectOptionHolder = dialectOptionHolder;
  }

  @NotNull
  static BaseFilterLexerUtil.ScanContent scanContent(@NotNull FileContent inputData) {
    DialectOptionHolder dialectHolder = DialectDetector.dialectOfElement(inputData.getPsiFile());
    if (dialectHolder == null) {
      // fall back to the default dialect when none is detected
      dialectHolder = JSLanguageLevel.DEFAULT.getDialect().getOptionHolder();
    }
    return BaseFilterLexerUtil.scanContent(inputData, new JSIdAndTodoScanner(dialectHolder));
  }

  @NotNull
  @Override
  public Lexer createLexer(@NotNull final OccurrenceConsumer consumer) {
    // Each call builds a fresh lexer bound to the dialect chosen in scanContent and to the given
    // consumer.
    return new JSFilterLexer(myDialectOptionHolder, consumer);
  }

  private static class JSFilterLexer extends BaseFilterLexer {
    private JSFilterLexer(@NotNull final DialectOptionHolder dialectOptionHolder, final OccurrenceConsumer occurrenceConsumer) {
      super(new JSDirectiveCommentLexer(new JavaScriptHighlightingLexer(dialectOptionHolder)), occurrenceConsumer);
    }

    @Override
    public void advance() {
      final IElementType tokenType = myDelegate.getTokenType();
      if (JSKeywordSets.IDENTIFIER_NAMES.contains(tokenType)) {
        addOccurrenceInToken(UsageSearchContext.IN_CODE);
      }
      else if (tokenType == JSTokenTypes.XML_TAG_NAME) {
        scanWordsInToken(UsageSearchContext.IN_CODE, false, false);
      }
      else if (JSTokenTypes.STRING_LITERALS.contains(tokenType) || tokenType == JSTokenTypes.STRING_TEMPLATE_PART) {
        // String literals and template parts share one mask, so their words are found both as
        // string text and as foreign-language text.
        scanWordsInToken(UsageSearchContext.IN_STRINGS | UsageSearchContext.IN_FOREIGN_LANGUAGES, true, false);
      }
      else if (JSIndexPatternBuilder.Holder.COMMENTS_FOR_INDEXING.contains(tokenType)) {
        scanWordsInToken(UsageSearchContext.IN_COMMENTS, false, false);
        advanceTodoItemCountsInToken();
      }
      else if (!JSExtendedLanguagesTokenSetProvider.SKIP_WORDS_SCAN_SET.contains(tokenType)) {
        scanWordsInToken(UsageSearchContext.IN_PLAIN_TEXT, false, false);
      }
      // The delegate moves only after the token is reported, since the type and text above are
      // read from its current position.
      myDelegate.advance();
    }
  }

  /** Whether a code point belongs to a JavaScript word: a letter, a digit, '_' or '$'. */
  public static boolean isJsWordCodePoint(int codePoint) {
    // For example 'é' and '7' pass through isLetterOrDigit, while '-' and '.' fail every test.
    return Character.isLetterOrDigit(codePoint) || codePoint == '_' || codePoint == '$';
  }

  static int getVersion() {
    // JSIdIndexer returns this number as its own version, so the id index and this scanner share
    // one version.
    return 4;
  }
}
