// Stand-in for the host: shows balloon notifications of a cloud integration.
package com.intellij.remoteServer.util;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.ui.MessageType;

public class CloudNotifier {
  private final String myNotificationDisplayId;

  public CloudNotifier(String notificationDisplayId) {
    myNotificationDisplayId = notificationDisplayId;
  }

  public Notification showMessage(String message, MessageType messageType, NotificationListener listener) {
    Notification notification = new Notification(myNotificationDisplayId, "", message,
                                                  messageType == MessageType.ERROR ? NotificationType.ERROR
                                                  : messageType == MessageType.WARNING ? NotificationType.WARNING
                                                  : NotificationType.INFORMATION, listener);
    notification.notify(null);
    return notification;
  }
}
