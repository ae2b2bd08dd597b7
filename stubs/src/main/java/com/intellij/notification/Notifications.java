// Stand-in for the host: shows notification balloons (headless: none is shown); a notification shown is told to the
// listeners of TOPIC on the application's message bus.
package com.intellij.notification;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

public interface Notifications {
  Topic<Notifications> TOPIC = Topic.create("Notifications", Notifications.class);

  void notify(@NotNull Notification notification);

  final class Bus {
    private Bus() {
    }

    public static void notify(@NotNull Notification notification, @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
      notify(notification);
    }

    public static void notify(@NotNull Notification notification) {
      ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).notify(notification);
    }
  }
}
