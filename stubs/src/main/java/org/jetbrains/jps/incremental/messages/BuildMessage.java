// Stand-in for the host: a message from the build process.
package org.jetbrains.jps.incremental.messages;

import org.jetbrains.annotations.NotNull;

public abstract class BuildMessage {
  public enum Kind {
    /**
     * The JPS enum also has more kinds, such as INTERNAL_BUILDER_ERROR.
     */
    ERROR, WARNING, INFO, PROGRESS
  }

  private final String myMessageText;
  private final Kind myKind;

  protected BuildMessage(@NotNull String messageText, @NotNull Kind kind) {
    myMessageText = messageText;
    myKind = kind;
  }

  public @NotNull Kind getKind() {
    return myKind;
  }

  @Override
  public String toString() {
    return myKind + ": " + myMessageText;
  }
}
