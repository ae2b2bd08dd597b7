package com.intellij.lang.aspectj.refactoring.pushIn;

import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;
import org.jetbrains.annotations.NotNull;

/**
 * An element that cannot be pushed in, with the reason.
 */
public class ConflictUsageInfo extends UsageInfo {
  private final String myMessage;

  public ConflictUsageInfo(@NotNull PsiElement element, @NotNull String message) {
    super(element);
    myMessage = message;
  }

  @NotNull
  public String getMessage() {
    return myMessage;
  }
}
