// Stand-in for the host: builds and caches the Jasmine-style test structure of a file (here always empty).
package com.intellij.javascript.testFramework.jasmine;

import com.intellij.lang.javascript.psi.JSFile;
import org.jetbrains.annotations.NotNull;

public class JasmineFileStructureBuilder {
  private static final JasmineFileStructureBuilder INSTANCE = new JasmineFileStructureBuilder();

  public static @NotNull JasmineFileStructureBuilder getInstance() {
    return INSTANCE;
  }

  public @NotNull JasmineFileStructure fetchCachedTestFileStructure(@NotNull JSFile file) {
    return new JasmineFileStructure();
  }
}
