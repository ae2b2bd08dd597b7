// Stand-in for the host: the Ruby engine's context for running a gem's script with the SDK's interpreter.
package org.jetbrains.plugins.ruby.gem;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionMode;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class RubyGemExecutionContext {
  private final String myGemName;
  private final Sdk mySdk;
  private ExecutionMode myExecutionMode;
  private List<String> myArguments = new ArrayList<>();

  public RubyGemExecutionContext(@NotNull String gemName, @Nullable Sdk sdk) {
    myGemName = gemName;
    mySdk = sdk;
  }

  public RubyGemExecutionContext(@NotNull RubyGemExecutionContext other) {
    myGemName = other.myGemName;
    mySdk = other.mySdk;
    myExecutionMode = other.myExecutionMode;
    myArguments = new ArrayList<>(other.myArguments);
  }

  public @NotNull String getGemName() {
    return myGemName;
  }

  public @Nullable Sdk getRubySdk() {
    return mySdk;
  }

  public @NotNull RubyGemExecutionContext withExecutionMode(@NotNull ExecutionMode mode) {
    myExecutionMode = mode;
    return this;
  }

  public @NotNull RubyGemExecutionContext withArguments(@NotNull List<String> arguments) {
    myArguments = new ArrayList<>(arguments);
    return this;
  }

  /**
   * Runs "interpreter -S gem arguments" with the SDK's interpreter, tells the execution mode's listeners of its start (they
   * may write its input), and waits for its output; without an SDK nothing is run.
   */
  public @Nullable ProcessOutput executeScript() throws ExecutionException {
    String interpreter = mySdk == null ? null : mySdk.getHomePath();
    if (interpreter == null) return null;
    List<String> command = new ArrayList<>(List.of(interpreter, "-S", myGemName));
    command.addAll(myArguments);
    com.intellij.execution.process.CapturingProcessHandler handler =
      new com.intellij.execution.process.CapturingProcessHandler(new com.intellij.execution.configurations.GeneralCommandLine(command));
    if (myExecutionMode != null) {
      for (com.intellij.execution.process.ProcessListener listener : myExecutionMode.getProcessListeners()) {
        handler.addProcessListener(listener);
        listener.startNotified(new com.intellij.execution.process.ProcessEvent(handler));
      }
    }
    return handler.runProcess();
  }

  public static @Nullable String getScriptPath(@Nullable Sdk sdk, @Nullable com.intellij.openapi.module.Module module,
                                               @NotNull String gemName, @NotNull String scriptName) {
    return null;
  }
}
