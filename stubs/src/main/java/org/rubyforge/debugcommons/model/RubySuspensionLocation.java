// Stand-in for the host: where a Ruby thread stopped (a line, a method call, a method return).
package org.rubyforge.debugcommons.model;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class RubySuspensionLocation {
  public enum Type { LINE, METHOD, LEAVE }

  private final Type myType;
  private final List<String> myLocationMethods;

  public RubySuspensionLocation(@NotNull Type type, @NotNull List<String> locationMethods) {
    myType = type;
    myLocationMethods = locationMethods;
  }

  public @NotNull Type getType() {
    return myType;
  }

  public @NotNull List<String> getLocationMethods() {
    return myLocationMethods;
  }
}
