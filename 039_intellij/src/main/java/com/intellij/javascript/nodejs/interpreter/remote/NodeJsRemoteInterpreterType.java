package com.intellij.javascript.nodejs.interpreter.remote;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interpreters on other machines. They come from the host's remote SDK support, which hands none
 * to this program, so no reference name turns into one here.
 */
public final class NodeJsRemoteInterpreterType extends NodeJsInterpreterType<NodeJsRemoteInterpreter> {
  private static final NodeJsRemoteInterpreterType INSTANCE = new NodeJsRemoteInterpreterType();

  private NodeJsRemoteInterpreterType() {
  }

  public static @NotNull NodeJsRemoteInterpreterType getInstance() {
    return INSTANCE;
  }

  @Override
  public @Nullable NodeJsRemoteInterpreter createInterpreter(@NotNull String referenceName) {
    return null;
  }

  /** A reference is remote when its name stands for a remote interpreter. */
  public boolean isRemoteReference(@NotNull NodeJsInterpreterRef ref) {
    return createInterpreter(ref.getReferenceName()) != null;
  }
}
