// Stand-in for the host: the editor file of a database table's data.
package com.intellij.database.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbElement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class DatabaseElementVirtualFileImpl extends VirtualFile {
  public static @Nullable VirtualFile findFile(@NotNull DbElement element, boolean create) {
    // Always null, even with create; the host finds or makes the file.
    return null;
  }

  public abstract @Nullable DbDataSource findDataSource(@NotNull Project project);

  public abstract @Nullable DbElement findElement(@NotNull Project project);

  public abstract @Nullable ObjectKind getObjectKind();
}
