// Stand-in for the host: the "go to" actions that show their targets in a popup.
package com.intellij.codeInsight.navigation;

public abstract class GotoTargetHandler {
  /** The targets found for one "go to" request. */
  public static class GotoData {
  }
}
