/*
 * Registers four basic-completion providers, chosen by where the caret sits: the mixin and
 * namespace providers get true inside mixin invocations and namespaces, and false inside selector
 * suffixes.
 */
package org.jetbrains.plugins.less.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.psi.css.CssSelectorSuffix;
import org.jetbrains.plugins.less.completion.provider.LessMixinCompletionProvider;
import org.jetbrains.plugins.less.completion.provider.LessNamespaceCompletionProvider;
import org.jetbrains.plugins.less.psi.LESSMixinInvocation;
import org.jetbrains.plugins.less.psi.impl.LESSNamespace;

import static com.intellij.patterns.PlatformPatterns.psiElement;

/**
 * Completes mixins and namespaces in mixin invocations, in namespace references and in plain class selectors.
 */
public class LessCompletionContributor extends CompletionContributor {
  public LessCompletionContributor() {
    extend(CompletionType.BASIC, psiElement().inside(LESSMixinInvocation.class), new LessMixinCompletionProvider(true));
    extend(CompletionType.BASIC, psiElement().inside(LESSNamespace.class), new LessNamespaceCompletionProvider(true));
    // The mixin provider here and the namespace provider on the next line share one pattern, so a
    // caret in a selector suffix gets results from both, each built with false rather than the
    // true used above.
    extend(CompletionType.BASIC, psiElement().inside(CssSelectorSuffix.class), new LessMixinCompletionProvider(false));
    extend(CompletionType.BASIC, psiElement().inside(CssSelectorSuffix.class), new LessNamespaceCompletionProvider(false));
  }
}
