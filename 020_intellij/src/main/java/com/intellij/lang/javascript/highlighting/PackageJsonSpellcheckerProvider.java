/*
 * Turns off spell checking inside JSON files named exactly package.json by handing back the empty
 * tokenizer; for every other element it returns null.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.javascript.json.JSONLanguageDialect;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy;
import com.intellij.spellchecker.tokenizer.Tokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonSpellcheckerProvider implements JSSpellcheckerProvider {
  @Nullable
  @Override
  public Tokenizer getTokenizer(@NotNull PsiElement element) {
    // An element with no containing file, such as one not attached to a file, falls through to
    // null.
    final PsiFile psiFile = element.getContainingFile();
    if (psiFile != null && JSONLanguageDialect.JSON.equals(psiFile.getLanguage()) &&
        "package.json".equals(psiFile.getName())) {
      return SpellcheckingStrategy.EMPTY_TOKENIZER;
    }

    return null;
  }
}
