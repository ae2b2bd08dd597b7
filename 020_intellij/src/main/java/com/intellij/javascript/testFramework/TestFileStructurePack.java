package com.intellij.javascript.testFramework;

import java.util.List;

/** The test structures (suites and tests) found in one file, one per test framework that was asked. */
public class TestFileStructurePack {
  private final List<? extends AbstractTestFileStructure> myTestFileStructures;

  public TestFileStructurePack(List<? extends AbstractTestFileStructure> testFileStructures) {
    myTestFileStructures = testFileStructures;
  }

  /** True when no framework found a suite or test in the file. */
  public boolean isEmpty() {
    for (AbstractTestFileStructure structure : myTestFileStructures) {
      if (!structure.isEmpty()) return false;
    }
    return true;
  }
}
