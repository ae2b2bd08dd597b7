// Stand-in for the host: refreshes the banners shown above a file's editors; no editor is open here, so there is nothing to refresh.
package com.intellij.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class EditorNotifications {
  private static final EditorNotifications INSTANCE = new EditorNotifications();

  public static @NotNull EditorNotifications getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public void updateNotifications(@NotNull VirtualFile file) {
  }

  /** Asks every provider again for the banners of the open files (none open here). */
  public void updateAllNotifications() {
  }

  /** Makes the banner a file's editor shows; null when the file gets none. */
  public abstract static class Provider<T extends javax.swing.JComponent> {
    public abstract @NotNull com.intellij.openapi.util.Key<T> getKey();

    public abstract @org.jetbrains.annotations.Nullable T createNotificationPanel(@NotNull VirtualFile file,
                                                                                 @NotNull com.intellij.openapi.fileEditor.FileEditor fileEditor);
  }
}
