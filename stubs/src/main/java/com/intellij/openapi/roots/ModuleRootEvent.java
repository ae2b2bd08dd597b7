// Stand-in for the host: a change of the project's roots.
package com.intellij.openapi.roots;

public class ModuleRootEvent {
  /** Whether only the workspace model's changes caused the event; here there is no workspace model, so never. */
  public boolean isCausedByWorkspaceModelChangesOnly() {
    return false;
  }
}
