/*
 * Completes RBS code in two ways. Alias members get the method-alias provider registered in the
 * constructor. After the registered providers run, every qualified-name reference of the enclosing
 * reference host that covers the caret adds its variants through a completable wrapper.
 */
package com.intellij.lang.ruby.rbs.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.lang.ruby.rbs.model.psi.RbsQualifiedNameSymbolReference;
import com.intellij.lang.ruby.rbs.psi.impl.RbsAliasMemberImpl;
import com.intellij.model.psi.PsiSymbolReference;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.psi.PsiSymbolReferenceHost;

import static com.intellij.patterns.PlatformPatterns.psiElement;

/**
 * Hands the RBS completion providers on: method names inside an alias member, and the qualified-name
 * references around the caret.
 */
public final class RbsCompletionContributor extends CompletionContributor {
  public RbsCompletionContributor() {
    // The base class runs this provider from super.fillCompletionVariants when the position lies
    // inside an alias member.
    extend(CompletionType.BASIC, psiElement().inside(RbsAliasMemberImpl.class), RbsMethodAliasCompletionProvider.INSTANCE);
  }

  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    super.fillCompletionVariants(parameters, result);
    PsiElement position = parameters.getPosition();
    PsiSymbolReferenceHost host = PsiTreeUtil.getParentOfType(position, PsiSymbolReferenceHost.class);
    if (host == null) return;
    // Reference ranges are relative to their host, so the position is made relative too. A host
    // starting at 40 and a position at 45 give 5, which falls in a range from 3 to 7.
    int offset = position.getTextRange().getStartOffset() - host.getTextRange().getStartOffset();
    for (PsiSymbolReference reference : host.getSymbolReferences()) {
      TextRange range = reference.getRangeInElement();
      // Both bounds are inclusive, so a caret just after a name's last character still counts.
      if (reference instanceof RbsQualifiedNameSymbolReference && range.getStartOffset() <= offset && offset <= range.getEndOffset()) {
        new RbsCompletableQualifiedNameWrapper((RbsQualifiedNameSymbolReference)reference).addCompletionVariants(result);
      }
    }
  }
}
