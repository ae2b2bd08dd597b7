/*
 * Sets up the shared suite-or-test scope form for choosing a suite, passing it the suite's popup
 * title and field label from the JavaScript bundle.
 */
package com.intellij.javascript.jest.scope;

import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class JestSuiteScopeView extends JestSuiteOrTestScopeView {
  public JestSuiteScopeView(@NotNull Project project) {
    super(project,
          JavaScriptBundle.message("rc.testRunScope.suite.popupTitle"),
          JavaScriptBundle.message("rc.testRunScope.suite.label"));
  }
}
