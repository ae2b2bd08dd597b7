// Stand-in for the host: the database tool's data sources of a project (none here).
package com.intellij.database.psi;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public class DbPsiFacade {
  private static final DbPsiFacade INSTANCE = new DbPsiFacade();

  public void addModificationTrackerListener(@NotNull com.intellij.openapi.util.ModificationTrackerListener<DbPsiFacade> listener, @NotNull com.intellij.openapi.Disposable parent) {
  }

  /** The project's service, where the project has one. */
  public static DbPsiFacade getInstance(@NotNull Project project) {
    DbPsiFacade facade = project.getService(DbPsiFacade.class);
    return facade != null ? facade : INSTANCE;
  }

  public @NotNull List<DbDataSource> getDataSources() {
    return Collections.emptyList();
  }

  public @org.jetbrains.annotations.Nullable DbDataSource findDataSource(@org.jetbrains.annotations.Nullable String uniqueId) {
    for (DbDataSource dataSource : getDataSources()) {
      if (dataSource.getUniqueId().equals(uniqueId)) return dataSource;
    }
    return null;
  }

  /** The data source the object belongs to. */
  public @org.jetbrains.annotations.Nullable DbDataSource findDataSource(@org.jetbrains.annotations.Nullable com.intellij.database.model.DasObject object) {
    for (com.intellij.database.model.DasObject o = object; o != null; o = o.getDasParent()) {
      if (o instanceof DbDataSource) return (DbDataSource)o;
    }
    return null;
  }
}
