// Stand-in for the host: the Ruby plug-in's base of performance-test script commands (the command text after the prefix is parsed into the @Argument options by cli-parser; no caches are cleared).
package org.jetbrains.ruby.performanceTesting;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.commands.AbstractCommand;
import org.jetbrains.annotations.NotNull;

import com.sampullara.cli.Args;

public abstract class RubyAbstractCommand<T> extends AbstractCommand {
  private final T myOptions;

  protected RubyAbstractCommand(@NotNull String text, int line, @NotNull String prefix, @NotNull T options, boolean flag) {
    super(text, line);
    myOptions = options;
    String args = text.startsWith(prefix) ? text.substring(prefix.length()).trim() : text.trim();
    Args.parse(options, args.isEmpty() ? new String[0] : args.split("\\s+"));
  }

  protected @NotNull T getOptions() {
    return myOptions;
  }

  protected void clearCaches(@NotNull Project project) {
  }
}
