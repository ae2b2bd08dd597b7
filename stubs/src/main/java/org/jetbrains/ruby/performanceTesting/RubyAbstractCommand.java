// Stand-in for the host: the Ruby plug-in's base of performance-test script commands (the command text is not parsed into the options here; no caches are cleared).
package org.jetbrains.ruby.performanceTesting;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.PlaybackContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;

public abstract class RubyAbstractCommand<T> {
  private final int myLine;
  private final T myOptions;

  protected RubyAbstractCommand(@NotNull String text, int line, @NotNull String prefix, @NotNull T options, boolean flag) {
    myLine = line;
    myOptions = options;
  }

  protected @NotNull T getOptions() {
    return myOptions;
  }

  public int getLine() {
    return myLine;
  }

  protected void clearCaches(@NotNull Project project) {
  }

  protected abstract @NotNull Promise<Object> _execute(@NotNull PlaybackContext context);
}
