// Stand-in for the host: the action run when a question hint is accepted.
package com.intellij.codeInsight.hint;

public interface QuestionAction {
  boolean execute();
}
