package com.intellij.lang.javascript.linter;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotifications;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The banner above a file's editors that shows a linter's file-level problem (a missing interpreter
 * or package, a broken config) instead of an annotation. Each linter inspection keeps at most one
 * problem per file; setting or clearing it asks the host to refresh the file's banners.
 */
public final class JSLinterEditorNotificationPanel {
  private static final Key<Map<Class<? extends JSLinterInspection>, JSLinterFileLevelAnnotation>> NOTIFICATIONS =
    Key.create("JSLinterEditorNotificationPanel.notifications");

  private JSLinterEditorNotificationPanel() {
  }

  public static void setNotification(@NotNull Project project,
                                     @NotNull Class<? extends JSLinterInspection> inspectionClass,
                                     @Nullable VirtualFile file,
                                     @NotNull JSLinterFileLevelAnnotation annotation) {
    if (file == null) return;
    Map<Class<? extends JSLinterInspection>, JSLinterFileLevelAnnotation> notifications = file.getUserData(NOTIFICATIONS);
    if (notifications == null) {
      notifications = new ConcurrentHashMap<>();
      notifications = file.putUserDataIfAbsent(NOTIFICATIONS, notifications);
    }
    notifications.put(inspectionClass, annotation);
    EditorNotifications.getInstance(project).updateNotifications(file);
  }

  public static void clearNotification(@NotNull Project project,
                                       @NotNull Class<? extends JSLinterInspection> inspectionClass,
                                       @Nullable VirtualFile file) {
    if (file == null) return;
    Map<Class<? extends JSLinterInspection>, JSLinterFileLevelAnnotation> notifications = file.getUserData(NOTIFICATIONS);
    // Nothing shown for this linter: no refresh is needed.
    if (notifications != null && notifications.remove(inspectionClass) != null) {
      EditorNotifications.getInstance(project).updateNotifications(file);
    }
  }
}
