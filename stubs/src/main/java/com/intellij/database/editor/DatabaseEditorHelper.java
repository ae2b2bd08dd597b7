// Stand-in for the host: finds database objects for editors.
package com.intellij.database.editor;

import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.model.DasNamespace;
import com.intellij.database.util.DasUtil;
import com.intellij.database.vfs.ObjectPath;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public final class DatabaseEditorHelper {
  /** The namespace of the data source's model whose path is the one given. */
  public static @Nullable DasNamespace findNamespace(Project project, LocalDataSource dataSource, ObjectPath path) {
    return DasUtil.getNamespaces(dataSource).filter(namespace -> path.equals(ObjectPath.of(namespace))).first();
  }
}
