/*
 * Sets up the shared suite-or-test scope form for choosing a single test, passing it the test's
 * popup title and field label from the JavaScript bundle.
 */
package com.intellij.javascript.jest.scope;

import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class JestTestScopeView extends JestSuiteOrTestScopeView {
  public JestTestScopeView(@NotNull Project project) {
    super(project,
          JavaScriptBundle.message("rc.testRunScope.test.popupTitle"),
          JavaScriptBundle.message("rc.testRunScope.test.label"));
  }
}
