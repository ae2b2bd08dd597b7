// Stand-in for the host: the Ruby engine's expression evaluator of a frame.
package org.jetbrains.plugins.ruby.ruby.debugger.impl;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XStackFrame;
import org.rubyforge.debugcommons.RubyDebuggerProxy;

public class RubyDebuggerEvaluator extends XDebuggerEvaluator {
  public RubyDebuggerEvaluator(Project project, XStackFrame frame, RubyDebuggerProxy proxy) {
  }
}
