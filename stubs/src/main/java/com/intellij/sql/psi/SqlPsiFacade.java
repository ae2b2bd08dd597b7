// Stand-in for the host: creates SQL PSI from text (nothing here).
package com.intellij.sql.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

public class SqlPsiFacade {
  private static final SqlPsiFacade INSTANCE = new SqlPsiFacade();

  public static @NotNull SqlPsiFacade getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public @Nullable SqlFile createROFile(@NotNull Language dialect, @NotNull String text) {
    return null;
  }
}
