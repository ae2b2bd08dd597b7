package com.intellij.lang.typescript.compiler.protocol.commands;

import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerCommand;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registers a tsconfig's compiler with the compiler process: later compile commands name it by {@code compilerId}, and
 * the process reads the config in {@code configDirectory}. The answer carries "error" when the config cannot be used.
 */
public class TypeScriptCompilerAddConfigCommand implements JSLanguageCompilerCommand {
  public static final String ADD_CONFIG = "addConfig";

  private final String command = ADD_CONFIG;
  @NotNull private final String compilerId;
  @Nullable private final String configDirectory;

  public TypeScriptCompilerAddConfigCommand(@NotNull String compilerId, @Nullable String configDirectory) {
    this.compilerId = compilerId;
    this.configDirectory = configDirectory;
  }

  @Override
  public String getCommand() {
    return command;
  }
}
