// Stand-in for the host: the kind of a balloon message.
package com.intellij.openapi.ui;

public class MessageType {
  public static final MessageType ERROR = new MessageType();
  public static final MessageType INFO = new MessageType();
  public static final MessageType WARNING = new MessageType();

  public javax.swing.Icon getDefaultIcon() {
    return null;
  }

  /** The notification kind of the same severity. */
  public com.intellij.notification.NotificationType toNotificationType() {
    return this == ERROR ? com.intellij.notification.NotificationType.ERROR
           : this == WARNING ? com.intellij.notification.NotificationType.WARNING
           : com.intellij.notification.NotificationType.INFORMATION;
  }

  public java.awt.Color getPopupBackground() {
    return java.awt.Color.WHITE;
  }
}
