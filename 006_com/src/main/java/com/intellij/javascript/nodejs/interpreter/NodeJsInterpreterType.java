package com.intellij.javascript.nodejs.interpreter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of Node.js interpreter (local, WSL, remote). It turns a reference name of its kind back
 * into an interpreter.
 */
public abstract class NodeJsInterpreterType<T extends NodeJsInterpreter> {

  /** The interpreter that the reference name stands for, or null if the name is not of this type. */
  public abstract @Nullable T createInterpreter(@NotNull String referenceName);
}
