// Stand-in for the host: a group of notifications shown the same way (balloon, tool window, log).
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotificationGroup {
  private final String myDisplayId;

  private NotificationGroup(@NotNull String displayId) {
    myDisplayId = displayId;
  }

  /** A group shown the given way (the way and the logging flag are not kept here). */
  public NotificationGroup(@NotNull String displayId, @NotNull NotificationDisplayType displayType, boolean isLogByDefault) {
    this(displayId);
  }

  /** A group shown the given way, in the tool window if one is named (none of these is kept here). */
  public NotificationGroup(@NotNull String displayId, @NotNull NotificationDisplayType displayType, boolean isLogByDefault, @Nullable String toolWindowId) {
    this(displayId);
  }

  public @NotNull Notification createNotification(@Nullable String title, @Nullable String subtitle, @NotNull String content, @NotNull NotificationType type,
                                                  @Nullable NotificationListener listener) {
    return new Notification(myDisplayId, title == null ? "" : title, content, type);
  }

  public static @NotNull NotificationGroup toolWindowGroup(@NotNull String displayId, @NotNull String toolWindowId, boolean logByDefault) {
    return new NotificationGroup(displayId);
  }

  public @NotNull String getDisplayId() {
    return myDisplayId;
  }

  public @NotNull Notification createNotification(@NotNull String title, @NotNull String content, @NotNull NotificationType type,
                                                  @Nullable NotificationListener listener) {
    return new Notification(myDisplayId, title, content, type);
  }

  public @NotNull Notification createNotification(@NotNull String title, @NotNull String content, @NotNull NotificationType type) {
    return new Notification(myDisplayId, title, content, type);
  }

  public @NotNull Notification createNotification(@NotNull String content, @NotNull com.intellij.openapi.ui.MessageType type) {
    return new Notification(myDisplayId, "", content, type == com.intellij.openapi.ui.MessageType.ERROR ? NotificationType.ERROR
                                                    : type == com.intellij.openapi.ui.MessageType.WARNING ? NotificationType.WARNING
                                                    : NotificationType.INFORMATION);
  }

  public static @NotNull NotificationGroup logOnlyGroup(@NotNull String displayId) {
    return new NotificationGroup(displayId);
  }

  public @NotNull Notification createNotification(@NotNull String content, @NotNull NotificationType type) {
    return new Notification(myDisplayId, "", content, type);
  }

  /** Groups are not registered here. */
  public static @Nullable NotificationGroup findRegisteredGroup(@NotNull String displayId) {
    return null;
  }
}
