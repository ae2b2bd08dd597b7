// Stand-in for the host: the context of one build run.
package org.jetbrains.jps.incremental;

import org.jetbrains.jps.cmdline.ProjectDescriptor;
import org.jetbrains.jps.incremental.messages.BuildMessage;
import org.jetbrains.annotations.NotNull;

public interface CompileContext {
  @NotNull ProjectDescriptor getProjectDescriptor();

  void processMessage(@NotNull BuildMessage message);
}
