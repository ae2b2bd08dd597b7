// Stand-in for the host: fetches the sources of the Node.js core modules of an interpreter into a folder (nothing is fetched here: the folder stays empty).
package com.intellij.javascript.nodejs.library.core;

import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;

public class NodeCoreSourcesFetchSession {
  public NodeCoreSourcesFetchSession(@NotNull Project project, @NotNull NodeJsInterpreter interpreter, @NotNull File coreModulesSrcDir) {
  }

  /** Fetches the sources and waits until they are written. */
  public void fetchSourcesSync() throws IOException, ExecutionException {
  }
}
