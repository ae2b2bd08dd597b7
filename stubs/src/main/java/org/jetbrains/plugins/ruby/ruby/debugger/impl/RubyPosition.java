// Stand-in for the host: a debugger frame's position as the Ruby process reports it.
package org.jetbrains.plugins.ruby.ruby.debugger.impl;

import org.jetbrains.annotations.NotNull;
import org.rubyforge.debugcommons.model.RubyFrame;

public class RubyPosition {
  private final RubyFrame myFrame;

  public RubyPosition(@NotNull RubyFrame frame) {
    myFrame = frame;
  }
}
