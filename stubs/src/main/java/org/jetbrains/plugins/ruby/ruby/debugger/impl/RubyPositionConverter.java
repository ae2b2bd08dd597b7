// Stand-in for the host: maps positions of the debugged process to local source positions.
package org.jetbrains.plugins.ruby.ruby.debugger.impl;

import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RubyPositionConverter {
  @Nullable XSourcePosition createLocalPosition(@NotNull RubyPosition position);
}
