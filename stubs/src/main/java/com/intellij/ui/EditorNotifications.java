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
}
