// Stand-in for the host: splits a PSI element's text into words for the spellchecker.
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiElement;

public abstract class Tokenizer<T extends PsiElement> {
}
