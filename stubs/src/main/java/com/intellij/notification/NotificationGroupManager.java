// Stand-in for the host: finds the notification groups the plug-ins declare, by id.
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;

public final class NotificationGroupManager {
  private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();

  public static @NotNull NotificationGroupManager getInstance() {
    return INSTANCE;
  }

  public @NotNull NotificationGroup getNotificationGroup(@NotNull String groupId) {
    return new NotificationGroup(groupId, NotificationDisplayType.BALLOON, true);
  }
}
