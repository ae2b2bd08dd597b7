package com.intellij.lang.javascript.compiler;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One answer of the external compiler: its diagnostics and, when it reported them, the files it
 * compiled.
 */
public class JSLanguageCompilerResultContainer {
  private final List<JSLanguageCompilerResult> myCompiledResults;
  private final List<String> myCompiledFiles;

  public JSLanguageCompilerResultContainer(@NotNull List<JSLanguageCompilerResult> compiledResults, @Nullable List<String> compiledFiles) {
    myCompiledResults = compiledResults;
    myCompiledFiles = compiledFiles;
  }

  @NotNull
  public List<JSLanguageCompilerResult> getCompiledResults() {
    return myCompiledResults;
  }

  /**
   * Null when the answer held no list of compiled files.
   */
  @Nullable
  public List<String> getCompiledFiles() {
    return myCompiledFiles;
  }
}
