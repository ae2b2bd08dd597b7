package com.intellij.plugins.watcher.problems;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One problem a watcher's tool reported in its output: the file it names (null when the output names none,
 * so it belongs to the file the task ran for), its line and column (counted from 1, 0 when not given) and the
 * message.
 */
public final class TaskProblemDescription {
  private final String myPath;
  private final int myLine;
  private final int myColumn;
  private final String myMessage;

  public TaskProblemDescription(@Nullable String path, int line, int column, @NotNull String message) {
    myPath = path;
    myLine = line;
    myColumn = column;
    myMessage = message;
  }

  @Nullable
  public String getPath() {
    return myPath;
  }

  public int getLine() {
    return myLine;
  }

  public int getColumn() {
    return myColumn;
  }

  @NotNull
  public String getMessage() {
    return myMessage;
  }
}
