package com.intellij.lang.javascript.compiler;

import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One answer of the external compiler: its diagnostics and, when it reported them, the files it
 * compiled.
 */
public class JSLanguageCompilerResultContainer {
  private final ImmutableList<JSLanguageCompilerResult> myCompiledResults;
  private final List<String> myCompiledFiles;

  public JSLanguageCompilerResultContainer(@NotNull List<JSLanguageCompilerResult> compiledResults, @Nullable List<String> compiledFiles) {
    myCompiledResults = ContainerUtil.immutableList(compiledResults);
    myCompiledFiles = compiledFiles;
  }

  @NotNull
  public ImmutableList<JSLanguageCompilerResult> getCompiledResults() {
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
