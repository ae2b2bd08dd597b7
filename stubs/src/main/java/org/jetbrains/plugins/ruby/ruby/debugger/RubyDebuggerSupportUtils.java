// Stand-in for the host: the Ruby engine's helpers that turn debugger variables into view nodes (adds none here).
package org.jetbrains.plugins.ruby.ruby.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XStackFrame;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.rubyforge.debugcommons.model.RubyVariable;

public final class RubyDebuggerSupportUtils {
  private RubyDebuggerSupportUtils() {
  }

  public static void addRubyVariablesToNode(@Nullable Project project, @Nullable XSourcePosition position, @NotNull XCompositeNode node,
                                            RubyVariable @NotNull [] variables, @NotNull XStackFrame frame, @Nullable Object parent,
                                            boolean sort, boolean last) {
  }
}
