// Stand-in for the host: the Ruby engine's factory of debugger value nodes.
package org.jetbrains.plugins.ruby.ruby.debugger.values;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValueGroup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.rubyforge.debugcommons.RubyDebuggerProxy;

import java.util.Set;

public final class RubyDebugValueFactory {
  private RubyDebugValueFactory() {
  }

  public static @NotNull XValueGroup createGlobalVariables(@Nullable Project project, @Nullable XSourcePosition position,
                                                           @Nullable RubyDebuggerProxy proxy, @NotNull Set<String> excluded,
                                                           @NotNull XStackFrame frame) {
    // Proxy and excluded are ignored; not overriding computeChildren, the group shows no global
    // variables.
    return new XValueGroup("Global variables") { };
  }
}
