package com.intellij.lang.javascript.compiler;

import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerAnswer;
import org.jetbrains.annotations.NotNull;

/** Handles the compiler's answer to a command other than compile. */
public interface JSCompilerCommandResultProcessor {
  void process(@NotNull JSLanguageCompilerAnswer answer);
}
