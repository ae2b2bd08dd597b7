package com.intellij.lang.javascript.linter;

/**
 * Switches on the linters a project appears to use.
 */
public final class JSLinterGuesser {
  private JSLinterGuesser() {
  }

  /** Why a linter was switched on; passed to JSLinterDescriptor.postEnable. */
  public enum EnableCase {
  }
}
