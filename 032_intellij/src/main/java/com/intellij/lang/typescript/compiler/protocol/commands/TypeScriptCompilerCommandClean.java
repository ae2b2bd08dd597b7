package com.intellij.lang.typescript.compiler.protocol.commands;

import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerCommand;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the compiler process to drop what it keeps of one config's compiler (its id is the config's path), or of every
 * compiler when {@code all} is set. Without an id and without {@code all} only the caches are dropped.
 */
public class TypeScriptCompilerCommandClean implements JSLanguageCompilerCommand {
  public static final String CLEAN = "clean";

  private final String command = CLEAN;
  @Nullable private final String compilerId;
  private final boolean all;

  public TypeScriptCompilerCommandClean(@Nullable String compilerId, boolean all) {
    this.compilerId = compilerId;
    this.all = all;
  }

  public TypeScriptCompilerCommandClean(boolean all) {
    this(null, all);
  }

  public TypeScriptCompilerCommandClean(@Nullable String compilerId) {
    this(compilerId, false);
  }

  @Nullable
  public String getCompilerId() {
    return compilerId;
  }

  public boolean isAll() {
    return all;
  }

  @Override
  public String getCommand() {
    return command;
  }
}
