package com.intellij.javascript.testFramework;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.util.Key;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import org.jetbrains.annotations.NotNull;

/** Builds one test framework's structure of a file; the cached structure is rebuilt when the file changes. */
public abstract class AbstractTestFileStructureBuilder<T extends AbstractTestFileStructure> {
  /** The key this builder's structure of a file is indexed under, one per builder class. */
  public final Key<T> KEY = Key.create(getClass().getName());

  public abstract @NotNull T buildTestFileStructure(@NotNull JSFile jsFile);

  public @NotNull T fetchCachedTestFileStructure(@NotNull JSFile jsFile) {
    return CachedValuesManager.getCachedValue(jsFile, () -> CachedValueProvider.Result.create(buildTestFileStructure(jsFile), jsFile));
  }
}
