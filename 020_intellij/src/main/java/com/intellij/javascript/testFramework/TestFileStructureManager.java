package com.intellij.javascript.testFramework;

import com.intellij.javascript.testFramework.jasmine.JasmineFileStructureBuilder;
import com.intellij.lang.javascript.psi.JSFile;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/** Finds the test structures of a file, one per test framework whose structure builder this tree holds (Jasmine style). */
public final class TestFileStructureManager {
  private TestFileStructureManager() {
  }

  public static @Nullable TestFileStructurePack fetchTestFileStructurePackByJsFile(JSFile jsFile) {
    if (jsFile == null) return null;
    return new TestFileStructurePack(List.of(JasmineFileStructureBuilder.getInstance().fetchCachedTestFileStructure(jsFile)));
  }
}
