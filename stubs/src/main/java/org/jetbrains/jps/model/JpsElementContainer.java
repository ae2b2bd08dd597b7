// Stand-in for the host: the children of a model element, by role (extensions keep their settings here).
package org.jetbrains.jps.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public class JpsElementContainer {
  private final Map<JpsElementChildRole<?>, JpsElement> myChildren = new HashMap<>();

  @SuppressWarnings("unchecked")
  public @Nullable <T extends JpsElement> T getChild(@NotNull JpsElementChildRole<T> role) {
    return (T)myChildren.get(role);
  }

  public @NotNull <T extends JpsElement> T setChild(@NotNull JpsElementChildRole<T> role, @NotNull T child) {
    myChildren.put(role, child);
    return child;
  }
}
