// Stand-in for the host: an action shown in a notification.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnActionEvent;
import org.jetbrains.annotations.NotNull;

public abstract class NotificationAction {
  private final String myText;

  protected NotificationAction(@NotNull String text) {
    myText = text;
  }

  public @NotNull String getTemplateText() {
    return myText;
  }

  public abstract void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification);
}
