// Stand-in for the host: further tail types.
package com.intellij.codeInsight;

public final class TailTypeEx {
  /** The tail after a typed '(' (the parens are the inserting handler's business here). */
  public static final TailType SMART_LPARENTH = TailType.NONE;

  private TailTypeEx() {
  }
}
