// Stand-in for the host: a progress line of the build.
package org.jetbrains.jps.incremental.messages;

import org.jetbrains.annotations.NotNull;

public class ProgressMessage extends BuildMessage {
  public ProgressMessage(@NotNull String message) {
    super(message, Kind.PROGRESS);
  }
}
