// Stand-in for the host: finds database objects for editors.
package com.intellij.database.editor;

import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.model.DasNamespace;
import com.intellij.database.model.DasObject;
import com.intellij.database.vfs.ObjectPath;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.Nullable;

public final class DatabaseEditorHelper {
  /** The namespace of the data source's model at the path: its names followed down from the model's roots, the last of its kind. */
  public static @Nullable DasNamespace findNamespace(Project project, LocalDataSource dataSource, ObjectPath path) {
    JBIterable<? extends DasObject> candidates = dataSource.getModel().getModelRoots();
    DasObject found = null;
    for (int i = 0; i < path.path.size(); i++) {
      String name = path.path.get(i);
      boolean last = i == path.path.size() - 1;
      found = candidates.filter(o -> o.getName().equals(name) && (!last || o.getKind() == path.kind)).first();
      if (found == null) return null;
      candidates = found.getDasChildren(null);
    }
    return found instanceof DasNamespace ? (DasNamespace)found : null;
  }
}
