// Stand-in for the host: where and how completion was invoked.
package com.intellij.codeInsight.completion;

import org.jetbrains.annotations.Nullable;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class CompletionParameters {
  private final PsiElement myPosition;
  private final PsiFile myOriginalFile;
  private final int myInvocationCount;

  public CompletionParameters(@NotNull PsiElement position, @NotNull PsiFile originalFile, int invocationCount) {
    myPosition = position;
    myOriginalFile = originalFile;
    myInvocationCount = invocationCount;
  }

  public @NotNull PsiElement getPosition() {
    return myPosition;
  }

  public @NotNull PsiFile getOriginalFile() {
    return myOriginalFile;
  }

  /** The caret offset: here the end of the position element. */
  public int getOffset() {
    return myPosition.getTextOffset() + myPosition.getTextLength();
  }

  public int getInvocationCount() {
    return myInvocationCount;
  }

  /** The stand-in host runs basic completion only. */
  public @NotNull CompletionType getCompletionType() {
    return CompletionType.BASIC;
  }

  /** Basic completion invoked again on the same place (second invocation or later). */
  public boolean isExtendedCompletion() {
    return getCompletionType() == CompletionType.BASIC && myInvocationCount >= 2;
  }

  /** Completion opened by typing rather than by the user's request. */
  public boolean isAutoPopup() {
    return myInvocationCount == 0;
  }

  /** The element of the original file at the caret (the stand-in host completes on the original file itself). */
  public @Nullable PsiElement getOriginalPosition() {
    return myPosition;
  }
}
