package com.intellij.javascript.testFramework;

import com.intellij.lang.javascript.psi.JSFile;
import org.jetbrains.annotations.NotNull;

/** The suites and tests one test framework finds in a JavaScript file. */
public abstract class AbstractTestFileStructure {
  private final JSFile myJsFile;

  protected AbstractTestFileStructure(@NotNull JSFile jsFile) {
    myJsFile = jsFile;
  }

  public @NotNull JSFile getJsFile() {
    return myJsFile;
  }

  /** True when the file holds no suite or test of this framework. */
  public abstract boolean isEmpty();
}
