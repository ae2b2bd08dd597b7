/*
 * The three lists are stored as given and returned as the same objects. A caller that changes a
 * list after construction changes what the getters return.
 */
package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.integration.JSAnnotationError;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/** One compile answer of a language service: the errors it reported, the files it compiled and the files it emitted. */
public class JSLanguageServiceResultContainer {
  /**
   * The errors of this one compile answer.
   */
  @NotNull private final List<JSAnnotationError> myCompiledResults;
  /**
   * The compiled files, named by strings.
   */
  @NotNull private final List<String> myCompiledFiles;
  /**
   * The emitted files, also named by strings.
   */
  @NotNull private final List<String> myEmittedFiles;

  public JSLanguageServiceResultContainer(@NotNull List<JSAnnotationError> compiledResults,
                                          @NotNull List<String> compiledFiles,
                                          @NotNull List<String> emittedFiles) {
    myCompiledResults = compiledResults;
    myCompiledFiles = compiledFiles;
    myEmittedFiles = emittedFiles;
  }

  @NotNull
  public List<JSAnnotationError> getCompiledResults() {
    return myCompiledResults;
  }

  @NotNull
  public List<String> getCompiledFiles() {
    return myCompiledFiles;
  }

  @NotNull
  public List<String> getEmittedFiles() {
    return myEmittedFiles;
  }
}
