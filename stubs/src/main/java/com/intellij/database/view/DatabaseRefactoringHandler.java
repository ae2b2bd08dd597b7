// Stand-in for the host: runs refactoring statements on a data source, then refreshes what they touched (runs nothing here).
package com.intellij.database.view;

import com.intellij.database.psi.DbDataSource;
import com.intellij.database.util.LoaderContext;
import com.intellij.database.util.SearchPath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseRefactoringHandler {
  private final LoaderContext myContext = new LoaderContext();

  public DatabaseRefactoringHandler(@NotNull DbDataSource dataSource, @Nullable SearchPath searchPath) {
  }

  public @NotNull DatabaseRefactoringHandler setStatement(@NotNull String statement) {
    return this;
  }

  public @NotNull LoaderContext getContext() {
    return myContext;
  }

  public void runStatements(boolean async) {
  }
}
