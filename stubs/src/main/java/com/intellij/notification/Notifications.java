// Stand-in for the host: shows notification balloons (headless: none is shown).
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;

public interface Notifications {
  final class Bus {
    private Bus() {
    }

    public static void notify(@NotNull Notification notification, @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
      notify(notification);
    }

    public static void notify(@NotNull Notification notification) {
    }
  }
}
