// Stand-in for the host: shows notification balloons (headless: they go to the log of shown notifications).
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface Notifications {
  final class Bus {
    private static final List<Notification> ourShown = new CopyOnWriteArrayList<>();

    private Bus() {
    }

    public static void notify(@NotNull Notification notification) {
      ourShown.add(notification);
    }
  }
}
