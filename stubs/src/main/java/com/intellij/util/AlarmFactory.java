// Stand-in for the host: makes alarms.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

public class AlarmFactory {
  private static final AlarmFactory ourInstance = new AlarmFactory();

  public static @NotNull AlarmFactory getInstance() {
    return ourInstance;
  }

  public @NotNull Alarm create(@NotNull Alarm.ThreadToUse threadToUse, @NotNull Disposable parentDisposable) {
    // Ignores both arguments, unlike the platform.
    return new Alarm();
  }
}
