// Stand-in for the host: the Ruby plug-in's lookup of a Rails project's data sources (the project's data sources).
package org.jetbrains.plugins.ruby.rails.database.impl;

import com.intellij.database.psi.DbDataSource;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class RailsDatabaseUtil {
  private RailsDatabaseUtil() {
  }

  public static @NotNull List<DbDataSource> getDataSources(@NotNull Project project) {
    return com.intellij.database.psi.DbPsiFacade.getInstance(project).getDataSources();
  }
}
