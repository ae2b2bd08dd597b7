package com.jetbrains.nodeJs;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.debugger.DebuggableFileFinder;
import com.intellij.javascript.debugger.DebuggableFileFinderImpl;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.net.InetSocketAddress;

/**
 * A run configuration whose Node.js process can be debugged: it makes the debug process that
 * attaches to the started process at the given address.
 */
public interface NodeJSDebuggableConfiguration {
  @NotNull XDebugProcess createDebugProcess(@NotNull InetSocketAddress socketAddress,
                                           @NotNull XDebugSession session,
                                           @Nullable ExecutionResult executionResult,
                                           @NotNull ExecutionEnvironment environment);

  /** Finds the project's files behind the debugged scripts' URLs; the process runs local files, so there is no requesting page. */
  default @NotNull DebuggableFileFinder createFileFinder(@NotNull Project project) {
    return new DebuggableFileFinderImpl(project, null);
  }
}
