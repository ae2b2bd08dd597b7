package com.intellij.javascript.testFramework;

import java.util.List;

/** The test structures (suites and tests) found in one file, one per test framework that recognised it. */
public class TestFileStructurePack {
  private final List<?> myTestFileStructures;

  public TestFileStructurePack(List<?> testFileStructures) {
    myTestFileStructures = testFileStructures;
  }

  public boolean isEmpty() {
    return myTestFileStructures.isEmpty();
  }
}
