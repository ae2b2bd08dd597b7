// Stand-in for the host: the indent of a block relative to its parent block.
package com.intellij.formatting;

import org.jetbrains.annotations.NotNull;

public abstract class Indent {
  public enum Type { NONE, NORMAL, CONTINUATION, SPACES }

  private static final class Simple extends Indent {
  }

  private static final Indent NONE = new Simple();
  private static final Indent NORMAL = new Simple();
  private static final Indent CONTINUATION = new Simple();

  @NotNull
  public static Indent getNoneIndent() {
    return NONE;
  }

  @NotNull
  public static Indent getNormalIndent() {
    return NORMAL;
  }

  @NotNull
  public static Indent getContinuationIndent() {
    return CONTINUATION;
  }

  /** An indent of the given number of spaces. */
  @NotNull
  public static Indent getSpaceIndent(int spaces) {
    return new Simple();
  }
}
