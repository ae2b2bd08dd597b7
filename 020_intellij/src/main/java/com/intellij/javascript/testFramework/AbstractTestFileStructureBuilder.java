package com.intellij.javascript.testFramework;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import org.jetbrains.annotations.NotNull;

/** Builds one test framework's structure of a file; the cached structure is rebuilt when the file changes. */
public abstract class AbstractTestFileStructureBuilder<T extends AbstractTestFileStructure> {
  public abstract @NotNull T buildTestFileStructure(@NotNull JSFile jsFile);

  public @NotNull T fetchCachedTestFileStructure(@NotNull JSFile jsFile) {
    return CachedValuesManager.getCachedValue(jsFile, () -> CachedValueProvider.Result.create(buildTestFileStructure(jsFile), jsFile));
  }
}
