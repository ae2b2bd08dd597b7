// Stand-in for the host: shows notification balloons (headless: none is shown; each is published on the topic).
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;

public interface Notifications {
  /** The application's topic that every notification shown is published on. */
  com.intellij.util.messages.Topic<Notifications> TOPIC = new com.intellij.util.messages.Topic<>("Notifications", Notifications.class);

  void notify(@NotNull Notification notification);

  final class Bus {
    private Bus() {
    }

    public static void notify(@NotNull Notification notification, @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
      notify(notification);
    }

    public static void notify(@NotNull Notification notification) {
      com.intellij.openapi.application.ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).notify(notification);
    }
  }
}
