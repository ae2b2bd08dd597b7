// Stand-in for the host: the dialog that shows a script before it runs; here it is never accepted.
package com.intellij.database.view.ui;

import com.intellij.database.psi.DbDataSource;
import com.intellij.database.util.SearchPath;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class DatabasePreviewDialog {
  private final String myText;

  public DatabasePreviewDialog(@NotNull Project project, @NotNull DbDataSource dataSource, @Nullable SearchPath searchPath,
                               @NotNull String title, @NotNull String tabTitle, @NotNull String text, @NotNull List<String> errors) {
    myText = text;
  }

  public boolean showAndGet() {
    return false;
  }

  public @NotNull String getStatement() {
    return myText;
  }
}
