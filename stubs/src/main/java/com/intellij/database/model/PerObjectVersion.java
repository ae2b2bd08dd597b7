// Stand-in for the host: the scripting versions of object kinds.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

public final class PerObjectVersion {
  private final Map<ObjectKind, Integer> myVersions = new HashMap<>();

  /** The versions every kind starts with. */
  public static final class DEFAULT {
    public static final PerObjectVersion INSTANCE = new PerObjectVersion();
  }

  /** The version of the given kind; 0 for a kind given none. */
  public int get(@NotNull ObjectKind kind) {
    return myVersions.getOrDefault(kind, 0);
  }
}
