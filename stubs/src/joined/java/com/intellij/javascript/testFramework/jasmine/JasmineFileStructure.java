// Stand-in for the host: the suites and specs of a Jasmine-style test file (the engine that finds them is not here: none).
package com.intellij.javascript.testFramework.jasmine;

import com.intellij.javascript.testFramework.JsTestElementPath;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JasmineFileStructure {
  public boolean isEmpty() {
    return true;
  }

  public @Nullable JsTestElementPath findTestElementPath(@NotNull TextRange textRange) {
    return null;
  }
}
