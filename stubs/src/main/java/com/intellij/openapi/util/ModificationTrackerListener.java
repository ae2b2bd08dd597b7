// Stand-in for the host: told when a tracker's modification count changes.
package com.intellij.openapi.util;

public interface ModificationTrackerListener<T> {
  void modificationCountChanged(T tracker);
}
