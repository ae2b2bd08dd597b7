package com.intellij.javascript.testing.runScope;

/** What a JavaScript test run covers: everything, a directory, one test file, a suite or a single test. */
public enum JsTestRunScopeKind {
  ALL, DIRECTORY, TEST_FILE, SUITE, TEST
}
