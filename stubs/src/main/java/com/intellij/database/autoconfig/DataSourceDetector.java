// Stand-in for the host: finds data sources described in project files.
package com.intellij.database.autoconfig;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class DataSourceDetector {
  public void collectDataSources(@NotNull Project project, @NotNull Builder builder) {
  }

  public void collectDataSources(@NotNull com.intellij.openapi.module.Module module, @NotNull Builder builder, boolean onTheFly) {
  }

  public boolean isRelevantFile(@NotNull com.intellij.psi.PsiFile file) {
    return false;
  }

  /** Collects the properties of one data source; commit adds it. */
  public interface Builder {
    Builder withName(String name);

    Builder withDriverClass(String driverClass);

    Builder withUrl(String url);

    Builder withUser(String user);

    Builder withPassword(String password);

    Builder commit(String sourceType, PsiElement source);
  }
}
