// Stand-in for the host: one frame of a suspended thread in the debugger.
package com.intellij.xdebugger.frame;

import com.intellij.ui.ColoredTextContainer;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XStackFrame {
  public @Nullable Object getEqualityObject() {
    return null;
  }

  /**
   * Never finishes the node; the platform adds an empty, last children list.
   */
  public void computeChildren(@NotNull XCompositeNode node) {
  }

  public @Nullable XSourcePosition getSourcePosition() {
    return null;
  }

  public @Nullable XDebuggerEvaluator getEvaluator() {
    return null;
  }

  public void customizePresentation(@NotNull ColoredTextContainer component) {
  }
}
