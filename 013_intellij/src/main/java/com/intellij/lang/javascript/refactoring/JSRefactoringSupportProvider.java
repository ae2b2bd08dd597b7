package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler;
import com.intellij.lang.refactoring.RefactoringSupportProvider;
import com.intellij.refactoring.RefactoringActionHandler;
import org.jetbrains.annotations.NotNull;

/**
 * The refactorings of JavaScript and its dialects: the host's Extract Method extracts a function.
 */
public class JSRefactoringSupportProvider extends RefactoringSupportProvider {
  @Override
  public @NotNull RefactoringActionHandler getExtractMethodHandler() {
    return new JSExtractFunctionHandler();
  }
}
