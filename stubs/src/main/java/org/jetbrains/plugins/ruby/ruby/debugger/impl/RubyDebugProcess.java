// Stand-in for the host: the Ruby engine's debug process (maps no position here).
package org.jetbrains.plugins.ruby.ruby.debugger.impl;

import org.jetbrains.annotations.NotNull;

public class RubyDebugProcess {
  public final RubyDebuggerFeatureBean myFeatures = new RubyDebuggerFeatureBean();

  public @NotNull RubyPositionConverter getPositionConverter() {
    // Every position maps to null here, giving no local source position.
    return position -> null;
  }

  private final com.intellij.execution.process.ProcessHandler myProcessHandler = new com.intellij.execution.process.ProcessHandler() {
    @Override
    public java.io.OutputStream getProcessInput() {
      return null;
    }
  };

  public @NotNull com.intellij.execution.process.ProcessHandler getProcessHandler() {
    return myProcessHandler;
  }
}
