// Stand-in for the host: counts changes of something.
package com.intellij.openapi.util;

public interface ModificationTracker {
  ModificationTracker NEVER_CHANGED = () -> 0;

  long getModificationCount();
}
