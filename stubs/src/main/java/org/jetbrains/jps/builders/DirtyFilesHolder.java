// Stand-in for the host: the files changed since the last build.
package org.jetbrains.jps.builders;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;

public interface DirtyFilesHolder<R, T> {
  void processDirtyFiles(@NotNull FileProcessor<R, T> processor) throws IOException;
}
