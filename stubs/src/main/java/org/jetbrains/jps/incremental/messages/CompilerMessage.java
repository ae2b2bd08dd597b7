// Stand-in for the host: a compiler's message, optionally at a place in a source file.
package org.jetbrains.jps.incremental.messages;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompilerMessage extends BuildMessage {
  private final String myCompilerName;
  private final String mySourcePath;
  private final long myLine;
  private final long myColumn;

  public CompilerMessage(@NotNull String compilerName, @NotNull Kind kind, @NotNull String messageText) {
    this(compilerName, kind, messageText, null, -1L, -1L, -1L, -1L, -1L);
  }

  /**
   * The three problem offsets are ignored in this stub, unlike the host class, which keeps them
   * and returns them through its getters.
   */
  public CompilerMessage(@NotNull String compilerName, @NotNull Kind kind, @NotNull String messageText, @Nullable String sourcePath,
                         long problemBeginOffset, long problemEndOffset, long problemLocationOffset, long locationLine, long locationColumn) {
    super(messageText, kind);
    myCompilerName = compilerName;
    mySourcePath = sourcePath;
    myLine = locationLine;
    myColumn = locationColumn;
  }

  public @Nullable String getSourcePath() {
    return mySourcePath;
  }

  public long getLine() {
    return myLine;
  }

  public long getColumn() {
    return myColumn;
  }
}
