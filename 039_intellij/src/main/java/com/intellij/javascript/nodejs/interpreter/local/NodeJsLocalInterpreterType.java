package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterType;
import com.intellij.openapi.util.SystemInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.List;

/**
 * Interpreters that are files on this machine. Their reference name is the file path; the alias
 * 'node' stands for the node found on PATH at the time.
 */
public final class NodeJsLocalInterpreterType extends NodeJsInterpreterType<NodeJsLocalInterpreter> {
  private static final NodeJsLocalInterpreterType INSTANCE = new NodeJsLocalInterpreterType();
  private static final String NODE_FROM_PATH_REF_NAME = "node";

  private volatile List<NodeJsLocalInterpreter> myInterpreters = List.of();

  private NodeJsLocalInterpreterType() {
  }

  public static @NotNull NodeJsLocalInterpreterType getInstance() {
    return INSTANCE;
  }

  /** The interpreters the user has added. */
  public @NotNull List<NodeJsLocalInterpreter> getInterpreters() {
    return myInterpreters;
  }

  public void setInterpreters(@NotNull List<NodeJsLocalInterpreter> interpreters) {
    myInterpreters = List.copyOf(interpreters);
  }

  /** A local interpreter for an absolute path; null for any other name. */
  @Override
  public @Nullable NodeJsLocalInterpreter createInterpreter(@NotNull String referenceName) {
    return new File(referenceName).isAbsolute() ? new NodeJsLocalInterpreter(referenceName) : null;
  }

  public static @NotNull NodeJsInterpreterRef createNodeFromPathRef() {
    return NodeJsInterpreterRef.create(NODE_FROM_PATH_REF_NAME);
  }

  public static boolean isNodeFromPathRef(@NotNull NodeJsInterpreterRef ref) {
    return NODE_FROM_PATH_REF_NAME.equals(ref.getReferenceName());
  }

  /** The node executable first on PATH, or null if there is none. */
  public @Nullable NodeJsLocalInterpreter findNodeInPath() {
    File file = PathEnvironmentVariableUtil.findInPath(SystemInfo.isWindows ? "node.exe" : "node");
    return file != null ? new NodeJsLocalInterpreter(file.getAbsolutePath()) : null;
  }
}
