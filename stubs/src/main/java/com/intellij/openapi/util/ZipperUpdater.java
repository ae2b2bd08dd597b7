// Stand-in for the host: runs a queued request once no other request has come for the delay; a newer request replaces a waiting one.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import com.intellij.util.Alarm;
import org.jetbrains.annotations.NotNull;

public class ZipperUpdater {
  private final int myDelay;
  private final Alarm myAlarm;

  public ZipperUpdater(int delay, @NotNull Alarm.ThreadToUse threadToUse, @NotNull Disposable parentDisposable) {
    myDelay = delay;
    myAlarm = new Alarm(threadToUse, parentDisposable);
  }

  public void queue(@NotNull Runnable runnable) {
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(runnable, myDelay);
  }
}
