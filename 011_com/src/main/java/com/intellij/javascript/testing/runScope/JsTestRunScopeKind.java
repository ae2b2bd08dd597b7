package com.intellij.javascript.testing.runScope;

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
}
