// Stand-in for the host: a notification balloon.
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;

public class Notification {
  private final String myGroupId;
  private final String myTitle;
  private final String myContent;
  private final NotificationType myType;

  public Notification(@NotNull String groupId, @NotNull String title, @NotNull String content, @NotNull NotificationType type) {
    myGroupId = groupId;
    myTitle = title;
    myContent = content;
    myType = type;
  }

  /** The listener of the links in the content. */
  public Notification(@NotNull String groupId, @NotNull String title, @NotNull String content, @NotNull NotificationType type,
                      @org.jetbrains.annotations.Nullable NotificationListener listener) {
    this(groupId, title, content, type);
    myListener = listener;
  }

  /** Actions are not shown here. */
  public @NotNull Notification addAction(@NotNull NotificationAction action) {
    return this;
  }

  public @NotNull String getGroupId() {
    return myGroupId;
  }

  public @NotNull String getTitle() {
    return myTitle;
  }

  public @NotNull String getContent() {
    return myContent;
  }

  private NotificationListener myListener;

  /** Hears clicks on the links of the content; returns this notification. */
  public @NotNull Notification setListener(@org.jetbrains.annotations.Nullable NotificationListener listener) {
    myListener = listener;
    return this;
  }

  public @org.jetbrains.annotations.Nullable NotificationListener getListener() {
    return myListener;
  }

  public @NotNull NotificationType getType() {
    return myType;
  }

  /** Shows the notification in the project's frame (headless: nowhere). */
  public void notify(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
    Notifications.Bus.notify(this);
  }

  private volatile boolean myExpired;

  public void expire() {
    myExpired = true;
  }

  /** Actions are not shown here. */
  public @NotNull Notification addAction(@NotNull com.intellij.openapi.actionSystem.AnAction action) {
    return this;
  }

  /** The balloon the notification is shown in; none here. */
  public @org.jetbrains.annotations.Nullable com.intellij.openapi.ui.popup.Balloon getBalloon() {
    return null;
  }

  /** Whether the notification was expired. */
  public boolean isExpired() {
    return myExpired;
  }
}
