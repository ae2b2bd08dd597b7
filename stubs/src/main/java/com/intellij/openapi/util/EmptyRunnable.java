// Stand-in for the host: a runnable that does nothing.
package com.intellij.openapi.util;

public final class EmptyRunnable implements Runnable {
  public static final Runnable INSTANCE = new EmptyRunnable();

  public static @org.jetbrains.annotations.NotNull Runnable getInstance() {
    return INSTANCE;
  }

  @Override
  public void run() {
  }
}
