/*
 * Registers two basic-completion providers, each bound to one kind of CSS selector suffix.
 */
package com.intellij.psi.css.impl.util.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.psi.css.CssClass;
import com.intellij.psi.css.CssIdSelector;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.impl.util.completion.provider.CssSelectorSuffixCompletionProvider;

import static com.intellij.patterns.PlatformPatterns.psiElement;

/**
 * Completes class names in class selectors and ids in id selectors.
 */
public class CssSelectorSuffixCompletionContributor extends CompletionContributor {
  public CssSelectorSuffixCompletionContributor() {
    // A caret anywhere inside a class selector gets the provider built for the CLASS suffix type.
    // The pattern matches any ancestor, not only the direct parent.
    extend(CompletionType.BASIC, psiElement().inside(CssClass.class), new CssSelectorSuffixCompletionProvider(CssSelectorSuffixType.CLASS));
    // The same applies to id selectors with the ID type. A position inside neither selector gets
    // no suggestions from this contributor.
    extend(CompletionType.BASIC, psiElement().inside(CssIdSelector.class), new CssSelectorSuffixCompletionProvider(CssSelectorSuffixType.ID));
  }
}
