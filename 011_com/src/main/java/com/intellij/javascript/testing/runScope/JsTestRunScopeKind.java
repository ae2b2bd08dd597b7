package com.intellij.javascript.testing.runScope;

import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/** What a JavaScript test run covers: everything, a directory, one test file, a suite or a single test. */
public enum JsTestRunScopeKind {
  ALL("&All tests"), DIRECTORY("&Directory"), TEST_FILE("Test &file"), SUITE("&Suite"), TEST("&Test");

  private final @Nls String myDisplayName;

  JsTestRunScopeKind(@NotNull @Nls String displayName) {
    myDisplayName = displayName;
  }

  /** The radio button text; an ampersand marks the mnemonic. */
  public @NotNull @Nls String getDisplayName() {
    return myDisplayName;
  }

  /** The form that edits a scope of this kind: nothing for all tests, a directory, a file, or a file and test names. */
  public @NotNull JsTestRunScopeView createView(@NotNull Project project) {
    return switch (this) {
      case ALL -> new JsTestRunScopeView.All();
      case DIRECTORY -> new JsTestRunScopeView.Directory(project);
      case TEST_FILE -> new JsTestRunScopeView.TestFile(project, null, null);
      case SUITE -> new JsTestRunScopeView.TestFile(project, JavaScriptBundle.message("rc.testRunScope.suite.popupTitle"),
                                                    JavaScriptBundle.message("rc.testRunScope.suite.label"));
      case TEST -> new JsTestRunScopeView.TestFile(project, JavaScriptBundle.message("rc.testRunScope.test.popupTitle"),
                                                   JavaScriptBundle.message("rc.testRunScope.test.label"));
    };
  }
}
