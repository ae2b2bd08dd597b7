// Stand-in for the host: takes the file types a factory registers.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public interface FileTypeConsumer {
  void consume(@NotNull FileType fileType, FileNameMatcher @NotNull ... matchers);

  /** Extensions joined by ';'. */
  default void consume(@NotNull FileType fileType, @NotNull String extensions) {
    consume(fileType, java.util.Arrays.stream(extensions.split(";")).filter(e -> !e.isEmpty())
      .map(ExtensionFileNameMatcher::new).toArray(FileNameMatcher[]::new));
  }
}
