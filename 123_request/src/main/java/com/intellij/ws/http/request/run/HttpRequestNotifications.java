/*
 * Shows warning balloons through a single shared notification group attached to the Run tool
 * window.
 */
package com.intellij.ws.http.request.run;

import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpRequestNotifications {

  private static final NotificationGroup NOTIFICATION_GROUP = NotificationGroup.toolWindowGroup("Rest Client", ToolWindowId.RUN, true);

  public static void showWarningBalloon(@Nullable Project project, @NotNull String title, @NotNull String text) {
    // A null project is accepted and passed straight to notify.
    NOTIFICATION_GROUP.createNotification(title, text, NotificationType.WARNING, null).notify(project);
  }
}
