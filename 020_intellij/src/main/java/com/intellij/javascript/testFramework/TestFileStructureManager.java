package com.intellij.javascript.testFramework;

import com.intellij.lang.javascript.psi.JSFile;
import org.jetbrains.annotations.Nullable;

/** Finds the test structures of a file. No test framework's structure builder is in this tree, so none is found. */
public final class TestFileStructureManager {
  private TestFileStructureManager() {
  }

  public static @Nullable TestFileStructurePack fetchTestFileStructurePackByJsFile(JSFile jsFile) {
    return null;
  }
}
