package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.EnvironmentUtil;
import com.intellij.util.SystemProperties;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * The asdf version manager puts a 'node' shim in its shims directory; the shim runs whichever node
 * version the current directory selects.
 */
final class NodeAsdfUtil {
  private NodeAsdfUtil() {
  }

  private static @NotNull String getAsdfDataDir() {
    String dataDir = EnvironmentUtil.getValue("ASDF_DATA_DIR");
    if (StringUtil.isEmpty(dataDir)) {
      dataDir = SystemProperties.getUserHome() + "/.asdf";
    }
    return FileUtil.toSystemIndependentName(dataDir);
  }

  static boolean isShimsNode(@NotNull NodeJsLocalInterpreter interpreter) {
    return interpreter.getInterpreterSystemIndependentPath().equals(StringUtil.trimEnd(getAsdfDataDir(), "/") + "/shims/node");
  }

  /** The node the shim runs now ('asdf which node'), or null if asdf cannot tell. */
  static @Nullable NodeJsLocalInterpreter resolveShimsNode(@NotNull NodeJsLocalInterpreter interpreter) {
    File asdf = new File(getAsdfDataDir(), "bin/asdf");
    GeneralCommandLine commandLine = new GeneralCommandLine(asdf.isFile() ? asdf.getAbsolutePath() : "asdf", "which", "node");
    try {
      ProcessOutput output = new CapturingProcessHandler(commandLine).runProcess(10 * 1000, true);
      String path = output.getStdout().trim();
      if (output.getExitCode() != 0 || path.isEmpty() || !new File(path).isFile()) {
        return null;
      }
      return new NodeJsLocalInterpreter(path);
    }
    catch (com.intellij.execution.ExecutionException e) {
      return null;
    }
  }
}
