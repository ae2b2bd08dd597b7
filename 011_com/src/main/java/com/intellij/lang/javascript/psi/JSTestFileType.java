package com.intellij.lang.javascript.psi;

/** The style a JavaScript test file is written in: Jasmine-like describe/it, QUnit module/test, or Mocha TDD suite/test. */
public enum JSTestFileType {
  JASMINE,
  QUNIT,
  TDD
}
