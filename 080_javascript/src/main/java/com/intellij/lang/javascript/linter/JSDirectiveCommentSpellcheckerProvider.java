package com.intellij.lang.javascript.linter;

import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.highlighting.JSSpellcheckerProvider;
import com.intellij.lang.javascript.psi.util.JSDirectiveCommentUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy;
import com.intellij.spellchecker.tokenizer.Tokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Switches off spellchecking for directive comments, and only in plain JavaScript files. Returning
 * null means this provider supplies no tokenizer.
 */
public class JSDirectiveCommentSpellcheckerProvider implements JSSpellcheckerProvider {
  @Nullable
  @Override
  public Tokenizer getTokenizer(@NotNull PsiElement element) {
    PsiFile psiFile = element.getContainingFile();
    if (psiFile == null || psiFile.getFileType() != JavaScriptSupportLoader.JAVASCRIPT) return null;
    if (element instanceof PsiComment) {
      PsiComment comment = (PsiComment)element;
      IElementType type = comment.getTokenType();
      // The cheap token-type check comes first. Comment text is examined only for directive token
      // types.
      if (JSDirectiveCommentUtil.isDirectiveCommentTokenType(type)) {
        boolean noSpellchecking = JSDirectiveCommentUtil.isDirectiveComment(comment.getText());
        if (noSpellchecking) {
          // The empty tokenizer yields no words, so nothing in the comment is checked.
          return SpellcheckingStrategy.EMPTY_TOKENIZER;
        }
      }
    }
    return null;
  }
}
