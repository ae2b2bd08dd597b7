// Stand-in for the host: takes the file types a factory registers.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public interface FileTypeConsumer {
  void consume(@NotNull FileType fileType, FileNameMatcher @NotNull ... matchers);
}
