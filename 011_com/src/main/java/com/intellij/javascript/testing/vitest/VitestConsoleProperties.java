package com.intellij.javascript.testing.vitest;

import com.intellij.execution.Executor;
import com.intellij.javascript.nodejs.execution.NodeTargetRun;
import com.intellij.javascript.testing.JsTestConsoleProperties;

import org.jetbrains.annotations.NotNull;

/** The test console of one Vitest run: the configuration, the executor and the target run whose paths it maps. */
public class VitestConsoleProperties extends JsTestConsoleProperties {
  public static final String FRAMEWORK_NAME = "VitestJavaScriptTestRunner";

  private final NodeTargetRun myTargetRun;
  private final boolean myUsingTerminalConsole;

  public VitestConsoleProperties(@NotNull VitestRunConfiguration configuration,
                                 @NotNull Executor executor,
                                 boolean usingTerminalConsole,
                                 @NotNull NodeTargetRun targetRun) {
    super(configuration, FRAMEWORK_NAME, executor);
    myTargetRun = targetRun;
    myUsingTerminalConsole = usingTerminalConsole;
  }

  public @NotNull NodeTargetRun getTargetRun() {
    return myTargetRun;
  }

  /** Whether the process writes to a terminal (a pty) rather than to plain pipes. */
  public boolean isUsingTerminalConsole() {
    return myUsingTerminalConsole;
  }
}
