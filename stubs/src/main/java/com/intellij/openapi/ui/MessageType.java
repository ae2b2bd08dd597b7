// Stand-in for the host: the kind of a balloon message.
package com.intellij.openapi.ui;

public class MessageType {
  public static final MessageType ERROR = new MessageType();
  public static final MessageType INFO = new MessageType();
  public static final MessageType WARNING = new MessageType();

  public javax.swing.Icon getDefaultIcon() {
    return null;
  }

  public java.awt.Color getPopupBackground() {
    return java.awt.Color.WHITE;
  }
}
