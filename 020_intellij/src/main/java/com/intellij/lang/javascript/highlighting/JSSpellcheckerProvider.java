package com.intellij.lang.javascript.highlighting;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.tokenizer.Tokenizer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Lets a provider give the tokenizer for a JavaScript element before the default rules; null means none. */
public interface JSSpellcheckerProvider {
  ExtensionPointName<JSSpellcheckerProvider> EP = ExtensionPointName.create("JavaScript.spellcheckerProvider");

  @Nullable
  Tokenizer getTokenizer(@NotNull PsiElement element);
}
