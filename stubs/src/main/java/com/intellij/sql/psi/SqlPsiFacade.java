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

  /**
   * Builds the model of the objects the files define; the processor hears of each element made (the new one and its
   * definition) and answers whether to go on into its children. Builds nothing here.
   */
  public void buildModel(@NotNull com.intellij.database.model.basic.BasicModModel model, @NotNull java.util.List<SqlFile> files,
                         @NotNull com.intellij.util.PairProcessor<com.intellij.database.model.DasObject, com.intellij.database.model.DasObject> processor) {
  }

  /** Lays out the SQL of the document; leaves it as it is here. */
  public void format(@NotNull Project project, @NotNull com.intellij.sql.dialects.SqlLanguageDialect dialect,
                     @NotNull com.intellij.openapi.editor.Document document) {
  }

  public @Nullable SqlFile createROFile(@NotNull Language dialect, @NotNull String text) {
    return null;
  }
}
