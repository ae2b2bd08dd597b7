/*
 * Declares the contract of an external compiler service: send protocol commands to it with or
 * without a result processor, run compilations whose futures yield diagnostic rows, clear caches
 * and report a lifecycle state. Being Disposable, disposing it ends that lifecycle.
 */
package com.intellij.lang.javascript.compiler;

import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerCommand;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Key;

import java.util.List;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSLanguageExternalCompiler extends Disposable {

  void sendCommandToCompiler(@NotNull JSLanguageCompilerCommand command);

  void sendCommandToCompiler(@NotNull JSLanguageCompilerCommand command, @NotNull JSCompilerCommandResultProcessor processor);

  @Nullable
  Future<JSLanguageCompilerResultContainer> compile(@NotNull JSLanguageCompileInfo input, @NotNull JSCompilerCompileResultProcessor processor);

  void resetCaches();

  /**
   * Return result of compilation. Null value indicates unsuccessful compilation.
   * Empty list means that the compilation was successful and there are no errors.
   */
  @Nullable
  Future<List<JSLanguageCompilerResult>> compile(@NotNull JSLanguageCompileInfo input);

  /**
   * User-data key set to true on files the compiler reports as emitted.
   */
  Key<Boolean> GENERATED_FILE_MARKER = new Key<Boolean>("JS.Language.External.Compiler.Generated.File");

  @NotNull
  State getState();

  /**
   * STARTING until startup finishes, then STARTED or ERROR_OR_TIMEOUT; DISPOSED is terminal.
   */
  enum State {
    STARTING, STARTED, ERROR_OR_TIMEOUT, DISPOSED
  }
}
