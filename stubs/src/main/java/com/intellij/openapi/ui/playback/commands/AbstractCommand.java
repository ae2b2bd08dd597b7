// Stand-in for the host: the performance-testing plug-in's base of script commands (one line of a playback script).
package com.intellij.openapi.ui.playback.commands;

import com.intellij.openapi.ui.playback.PlaybackContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;

public abstract class AbstractCommand {
  private final int myLine;

  protected AbstractCommand(@NotNull String text, int line) {
    myLine = line;
  }

  public int getLine() {
    return myLine;
  }

  protected abstract @NotNull Promise<Object> _execute(@NotNull PlaybackContext context);
}
