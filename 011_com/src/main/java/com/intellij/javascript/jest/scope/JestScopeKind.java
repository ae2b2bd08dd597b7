/*
 * Maps each Jest run scope (all tests, one file, one suite, one test) onto a shared scope kind and
 * acts as a factory for the settings view that edits that scope. Each constant overrides
 * createView to build its own JestScopeView. getJestScopeKind turns a shared kind back into the
 * Jest constant by a linear search over the values.
 */
package com.intellij.javascript.jest.scope;

import com.intellij.javascript.testing.runScope.JsTestRunScopeKind;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public enum JestScopeKind {
  ALL(JsTestRunScopeKind.ALL) {
    @Override
    public @NotNull JestScopeView createView(@NotNull Project project) {
      return new JestAllScopeView();
    }
  },
  TEST_FILE(JsTestRunScopeKind.TEST_FILE) {
    @Override
    public @NotNull JestScopeView createView(@NotNull Project project) {
      return new JestTestFileScopeView(project);
    }
  },
  SUITE(JsTestRunScopeKind.SUITE) {
    @Override
    public @NotNull JestScopeView createView(@NotNull Project project) {
      return new JestSuiteScopeView(project);
    }
  },
  TEST(JsTestRunScopeKind.TEST) {
    @Override
    public @NotNull JestScopeView createView(@NotNull Project project) {
      return new JestTestScopeView(project);
    }
  };

  /**
   * The shared kind this constant stands for; getName reads its display name from it, so labels
   * follow the shared kind.
   */
  private final JsTestRunScopeKind myCommonKind;

  JestScopeKind(@NotNull JsTestRunScopeKind commonKind) {
    myCommonKind = commonKind;
  }

  /**
   * Each call builds a new view; the ALL view does not use the project.
   */
  public abstract @NotNull JestScopeView createView(@NotNull Project project);

  public @NotNull @Nls String getName() {
    return myCommonKind.getDisplayName();
  }

  public @NotNull JsTestRunScopeKind getCommonKind() {
    return myCommonKind;
  }

  public static @NotNull JestScopeKind getJestScopeKind(@NotNull JsTestRunScopeKind commonKind) {
    for (JestScopeKind value : JestScopeKind.values()) {
      if (value.myCommonKind == commonKind) {
        return value;
      }
    }
    // Any shared kind not passed to one of the four constructors ends here with an exception
    // rather than a null result.
    throw new IllegalStateException("Cannot find " + JestScopeKind.class.getName() + " by " + commonKind);
  }
}
