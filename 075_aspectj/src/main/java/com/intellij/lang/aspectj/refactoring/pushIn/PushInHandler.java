package com.intellij.lang.aspectj.refactoring.pushIn;

import com.intellij.lang.aspectj.AspectJBundle;
import org.jetbrains.annotations.NotNull;

/**
 * The Push ITDs In refactoring.
 */
public final class PushInHandler {
  private PushInHandler() {
  }

  @NotNull
  public static String getRefactoringName() {
    return AspectJBundle.message("action.push.in.name");
  }
}
