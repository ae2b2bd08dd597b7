// Stand-in for the host: the virtual file system of database object sources (empty here).
package com.intellij.database.dataSource.srcStorage;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public class DbSrcFileSystem extends VirtualFileSystem {
  @Override
  public @NotNull String getProtocol() {
    return "dbsrc";
  }

  private static final DbSrcFileSystem INSTANCE = new DbSrcFileSystem();

  public static @NotNull DbSrcFileSystem getInstance() {
    return INSTANCE;
  }

  public @Nullable VirtualFile getBaseFile(@NotNull VirtualFile file, boolean create) {
    return null;
  }

  public enum ItemType { SRC, ORIGINAL, FOLDER }

  /** Receives what a storage path names: a project, a data source, a folder or an object file. */
  public abstract static class ItemProcessor<T> {
    public T processProject(@Nullable Project project) {
      return null;
    }

    public T processDataSource(@Nullable Project project, @NotNull String dataSourceId) {
      return null;
    }

    public T processFolder(@Nullable Project project, @NotNull String dataSourceId, @Nullable DbSrcPath path, @Nullable String group) {
      return null;
    }

    public T processFile(@Nullable Project project, @NotNull String dataSourceId, @NotNull DbSrcPath path, boolean original) {
      return null;
    }
  }

  /** Hands the parts of the path to the processor; this host has no storage paths, so nothing is handed. */
  public static <T> @Nullable T processPath(@NotNull String path, @NotNull ItemProcessor<T> processor) {
    return null;
  }

  public static <T> @Nullable T processPath(@NotNull VirtualFile file, @NotNull ItemProcessor<T> processor) {
    return processPath(file.getPath(), processor);
  }

  /** The storage path of an item: project, data source, object and item type joined by slashes. */
  public static @NotNull String getPath(@Nullable Project project, @Nullable String dataSourceId, @Nullable DbSrcPath path, @Nullable ItemType type) {
    StringBuilder sb = new StringBuilder(project == null ? "app" : project.getLocationHash());
    if (dataSourceId != null) sb.append('/').append(dataSourceId);
    if (path != null) sb.append('/').append(path.getKind()).append('/').append(String.join("/", path.names()));
    if (type != null) sb.append('/').append(type.name().toLowerCase(java.util.Locale.ROOT));
    return sb.toString();
  }

  public void refresh(boolean asynchronous) {
  }
}
