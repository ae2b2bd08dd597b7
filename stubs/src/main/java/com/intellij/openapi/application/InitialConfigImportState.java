// Stand-in for the host: whether this run is the user's first, with no settings imported from an earlier install.
package com.intellij.openapi.application;

public final class InitialConfigImportState {
  private InitialConfigImportState() {
  }

  /** The stand-in host keeps no install history, so no user counts as new. */
  public static boolean isNewUser() {
    return false;
  }
}
