// Stand-in for the host: the notification settings (kept in memory here).
package com.intellij.notification;

import java.util.HashMap;
import java.util.Map;

public class NotificationsConfiguration {
  private static final NotificationsConfiguration INSTANCE = new NotificationsConfiguration();
  private final Map<String, NotificationDisplayType> myDisplayTypes = new HashMap<>();

  public static NotificationsConfiguration getNotificationsConfiguration() {
    return INSTANCE;
  }

  public void changeSettings(String groupDisplayName, NotificationDisplayType displayType, boolean shouldLog, boolean shouldReadAloud) {
    myDisplayTypes.put(groupDisplayName, displayType);
  }

  /** Registers a notification group with how it is shown. */
  public void register(String groupDisplayName, NotificationDisplayType displayType, boolean shouldLog) {
    myDisplayTypes.put(groupDisplayName, displayType);
  }
}
