package com.intellij.lang.javascript.compiler;

import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerAnswer;
import org.jetbrains.annotations.NotNull;

/** Turns the compiler's answer to a compile command into its results. */
public interface JSCompilerCompileResultProcessor {
  @NotNull
  JSLanguageCompilerResultContainer process(@NotNull JSLanguageCompilerAnswer answer);
}
