package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.lang.annotation.ProblemGroup;
import org.jetbrains.annotations.NotNull;

/**
 * Groups an annotator problem under its inspection id (the problem name, which only the host would show; nothing
 * here reads it) and carries the suppress actions its element's suppressors offer for that id.
 */
public class JSAnnotatorProblemGroup implements ProblemGroup {
  private final SuppressIntentionAction @NotNull [] mySuppressActions;

  public JSAnnotatorProblemGroup(SuppressIntentionAction @NotNull [] suppressActions, String problemName) {
    mySuppressActions = suppressActions;
  }

  public SuppressIntentionAction @NotNull [] getSuppressActions() {
    return mySuppressActions;
  }
}
