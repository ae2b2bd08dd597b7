package org.bralarex.lang.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiLanguageInjectionHost;

import org.jetbrains.annotations.NotNull;

/**
 * A CoffeeScript heregex, a regular expression written between /// delimiters; the RegExp language
 * is injected into its body.
 */
public class CoffeeScriptHeregexImpl extends ASTWrapperPsiElement implements PsiLanguageInjectionHost {
  public CoffeeScriptHeregexImpl(@NotNull ASTNode node) {
    super(node);
  }
}
