/*
 * Turns off spellchecking for JSHint config files and for JSLint or JSHint directive comments in
 * JavaScript files, such as a comment starting with jshint or globals. Other elements get null, so
 * this provider adds no tokenizer for them.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.highlighting.JSSpellcheckerProvider;
import com.intellij.lang.javascript.linter.jshint.config.JSHintConfigFileUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy;
import com.intellij.spellchecker.tokenizer.Tokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSHintAndJSLintSpellcheckerProvider implements JSSpellcheckerProvider {
  /**
   * Order matters only for speed: "globals" is tried before "global", and either way the check
   * after a match rejects a partial word.
   */
  private static final String[] KEYWORDS = {"jshint", "jslint", "exported", "globals", "members", "global"};
  private static final String COMMENT_PREFIX = "/*";

  @Override
  @Nullable
  public Tokenizer getTokenizer(@NotNull PsiElement element) {
    PsiFile psiFile = element.getContainingFile();
    if (psiFile != null) {
      if (JSHintConfigFileUtil.isJSHintConfigFile(psiFile)) {
        return SpellcheckingStrategy.EMPTY_TOKENIZER;
      }

      // Only C-style block comments in plain JavaScript files are checked, so line comments and
      // other file types are unaffected.
      if (psiFile.getFileType() == JavaScriptSupportLoader.JAVASCRIPT && element instanceof PsiComment) {
        PsiComment comment = (PsiComment)element;

        IElementType type = comment.getTokenType();
        if (JSTokenTypes.C_STYLE_COMMENT.equals(type)) {
          boolean noSpellchecking = isTextStartingWithKeyword(comment.getText());
          if (noSpellchecking) {
            return SpellcheckingStrategy.EMPTY_TOKENIZER;
          }
        }
      }
    }
    return null;
  }

  private static boolean isTextStartingWithKeyword(String text) {
    if (!text.startsWith(COMMENT_PREFIX)) return false;

    int textLength = text.length();
    int startInd;
    for (startInd = COMMENT_PREFIX.length(); startInd < textLength; startInd++) {
      if (!Character.isWhitespace(text.charAt(startInd))) break;
    }
    if (startInd == textLength) return false;
    if (!Character.isLetter(text.charAt(startInd))) return false;

    for (String keyword : KEYWORDS) {
      int keywordLength = keyword.length();

      if (text.regionMatches(startInd, keyword, 0, keywordLength)) {
        int endIndex = startInd + keywordLength;

        if (endIndex < textLength) {
          char endChar = text.charAt(endIndex);
          if (endIndex == textLength - 2 || Character.isWhitespace(endChar)) {
            return true;
          }
        }
      }
    }

    return false;
  }
}
