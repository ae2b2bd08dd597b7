// Stand-in for the host: a problem found in a data sources settings.
package com.intellij.database.dataSource.validation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataSourceProblem {
  public enum Level { WARNING, ERROR }

  private final Level myLevel;
  private final String myMessage;

  public DataSourceProblem(@NotNull Level level, @NotNull String message) {
    myLevel = level;
    myMessage = message;
  }

  public @NotNull Level getLevel() {
    return myLevel;
  }
}
