// Stand-in for the host: the Ruby debugger engine's runner that debugs a process started elsewhere (no debugger connects here).
package org.jetbrains.plugins.ruby.ruby.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.remote.RemoteSdkException;
import com.intellij.xdebugger.XDebugSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.debugger.impl.RubyDebugProcess;
import org.jetbrains.plugins.ruby.ruby.run.configuration.remote.RubyRemoteDebugConfigurationParams;
import org.rubyforge.debugcommons.RubyDebuggerProxy;

public abstract class RubyRemoteDebugRunner implements ProgramRunner {
  public abstract @NotNull String getRunnerId();

  public abstract boolean canRun(@NotNull String executorId, @NotNull RunProfile profile);

  /** Runs the before-task; no debugger session starts here, so no content is shown. */
  protected RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment env) throws ExecutionException {
    runBeforeTask(env);
    return null;
  }

  /**
   * Empty in this stub: no remote process is started.
   */
  protected void startRemoteProcess(@NotNull ExecutionEnvironment env) throws RemoteSdkException {
  }

  protected void runBeforeTask(@NotNull ExecutionEnvironment env) throws RemoteSdkException {
  }

  protected abstract @NotNull RubyRemoteDebugConfigurationParams getRemoteDebugConfigurationParams(@NotNull ExecutionEnvironment env);

  protected @NotNull RubyDebugProcess createRubyDebugProcess(@NotNull XDebugSession session,
                                                             @NotNull RunProfileState state,
                                                             RubyDebuggerProxy debuggerProxy,
                                                             int startTimeOut,
                                                             RubyRemoteDebugConfigurationParams configuration,
                                                             @NotNull ExecutionEnvironment env,
                                                             RubyProcessDispatcher processDispatcher) {
    // Every argument, including the proxy and time-out, is ignored, unlike the Ruby plug-in, which
    // builds its process from them.
    return new RubyDebugProcess();
  }

  protected void beforeDebuggerConnects() {
  }
}
