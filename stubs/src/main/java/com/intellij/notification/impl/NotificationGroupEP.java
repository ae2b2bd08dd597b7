// Stand-in for the host: a notification group as the descriptor declares it (its id and how it is shown).
package com.intellij.notification.impl;

public final class NotificationGroupEP {
  public String id;
  public String displayType;
}
