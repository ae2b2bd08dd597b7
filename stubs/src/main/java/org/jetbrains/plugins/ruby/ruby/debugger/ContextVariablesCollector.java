// Stand-in for the host: the Ruby engine's collector of a frame's context variables (collects none here).
package org.jetbrains.plugins.ruby.ruby.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XStackFrame;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.Set;

/**
 * Unlike the Ruby plug-in, this stub collects nothing and processes no names.
 */
public class ContextVariablesCollector {
  private final Set<String> myProcessed = new HashSet<>();

  public ContextVariablesCollector(@Nullable Project project, @NotNull XCompositeNode node, @NotNull XStackFrame frame,
                                   @Nullable XSourcePosition position) {
  }

  /**
   * Empty here, so unlike the Ruby plug-in no context-variable nodes are added.
   */
  public void addContextVariableNodes() {
  }

  public @NotNull Set<String> getProcessedContextVariables() {
    return myProcessed;
  }
}
