package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.lang.annotation.ProblemGroup;
import org.jetbrains.annotations.NotNull;

/**
 * Groups an annotator problem under its inspection id and carries the suppress actions its
 * element's suppressors offer for that id.
 */
public class JSAnnotatorProblemGroup implements ProblemGroup {
  private final SuppressIntentionAction @NotNull [] mySuppressActions;
  private final String myProblemName;

  public JSAnnotatorProblemGroup(SuppressIntentionAction @NotNull [] suppressActions, String problemName) {
    mySuppressActions = suppressActions;
    myProblemName = problemName;
  }

  public SuppressIntentionAction @NotNull [] getSuppressActions() {
    return mySuppressActions;
  }

  public String getProblemName() {
    return myProblemName;
  }
}
